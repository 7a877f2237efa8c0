/*
 * Drives a sign-up screen: onCreate picks one of two Function backends by BuildConfig.whmcs and,
 * when BuildConfig.needRegisterConfig is set, blocks the screen with a progress dialog while the
 * register config loads. That config, delivered to onGetRegisterConfig, decides whether the email
 * suffix picker, the captcha row and the invite field are shown or required. The send and register
 * buttons validate the email with checkEmail, join the typed name with the chosen suffix, and call
 * the backend. Results come back through the FunctionCallback overrides, which either start the
 * captcha countdown or return the credentials to the caller through setResult.
 */
package io.beltaro.nil

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.lifecycle.lifecycleOwner
import com.afollestad.materialdialogs.list.listItems
import com.google.android.material.snackbar.Snackbar

import io.beltaro.nil.function.Function
import io.beltaro.nil.function.FunctionCallback
import io.beltaro.nil.function.V2boardFunction
import io.beltaro.nil.function.WhmcsFunction
import io.beltaro.nil.utils.KeyBoardUtil
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.ArrayList
import java.util.concurrent.TimeUnit

class RegisterActivity : BaseActivity(), FunctionCallback {
    /**
     * Replaced in onGetRegisterConfig when BuildConfig.needRegisterConfig is set; otherwise the
     * defaults (no suffix list) stand for checkEmail and every click handler.
     */
    private var config = RegisterConfig()
    /**
     * Lazy, so the dialog is created on first use; the config load and the register request share
     * it, and their callbacks close it with cancel().
     */
    val progressBar by lazy {
        ProgressDialog(this)
    }
    /**
     * Indefinite, so the sending notice stays until onSendCaptchaResult dismisses it.
     */
    val snackBar by lazy {
        Snackbar.make(rootView, "", Snackbar.LENGTH_INDEFINITE)
    }
    private val email by lazy { findViewById<EditText>(R.id.email) }
    private val emailSuffix by lazy { findViewById<TextView>(R.id.emailSuffix) }
    private val password by lazy { findViewById<EditText>(R.id.password) }
    private val captcha by lazy { findViewById<EditText>(R.id.captcha) }
    private val captcha_hint by lazy { findViewById<TextView>(R.id.captcha_hint) }
    private val captcha_container by lazy { findViewById<View>(R.id.captcha_container) }
    private val sendCaptcha by lazy { findViewById<Button>(R.id.sendCaptcha) }
    private val inviteCode by lazy { findViewById<EditText>(R.id.inviteCode) }
    private val invite_code_hint by lazy { findViewById<TextView>(R.id.invite_code_hint) }
    private val doRegister by lazy { findViewById<Button>(R.id.doRegister) }
    /**
     * Length of the resend lock: countDown emits this many one-second ticks.
     */
    private var countDownSec: Long = 60
    /**
     * Kept so a new countdown or onDestroy can dispose the running one.
     */
    private var countDownTimer: Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        setSupportActionBar(findViewById(R.id.toolbar))

        // Both implementations get this activity as context and as callback, so every backend
        // result arrives in the overrides below.
        val function: Function = if (BuildConfig.whmcs) {
            WhmcsFunction(this, this)
        } else {
            V2boardFunction(this, this)
        }

        // Without the flag no config is requested and config keeps its defaults, so no suffix list
        // is used.
        if (BuildConfig.needRegisterConfig) {
            progressBar.setMessage(getString(R.string.updating))
            progressBar.setCancelable(false)
            progressBar.show()
            function.registerConfig()
        }

        emailSuffix.setOnClickListener {
            // The bottom sheet lists the whitelist suffixes; choosing "example.com" closes it and
            // sets the label to "@example.com", which is later appended to the typed name.
            MaterialDialog(this, BottomSheet(LayoutMode.WRAP_CONTENT)).also {
                it.listItems(
                    items = config.emailWhitelistSuffix.toMutableList(),
                    waitForPositiveButton = false
                ) { _, _, s ->
                    it.dismiss()
                    emailSuffix.text = "@$s"
                }
                // Ties the sheet to the activity lifecycle so it goes away with the activity.
                it.lifecycleOwner(this)
                it.show()
            }
        }

        sendCaptcha.setOnClickListener {
            when (checkEmail()) {
                -2 -> {
                    showSnackbarException("请删除 @ 以及其后面的字符并重试", null)
                }

                -1 -> {
                    showSnackbarException("邮箱不能为空", null)
                }

                1 -> {
                    KeyBoardUtil.closeKeybord(this)
                    val email =
                        "${email.text}${if (config.emailWhitelistSuffix.isEmpty()) "" else emailSuffix.text}"
                    snackBar.setText("正在发送验证码到$email")
                    snackBar.show()
                    function.sendCaptcha(email)
                    // Stays disabled until a failed send re-enables it or the countdown completes.
                    sendCaptcha.isEnabled = false
                }
            }
        }

        doRegister.setOnClickListener {
            // checkInput runs before checkEmail, so an empty email shows this message rather than
            // the email one.
            if (!checkInput()) {
                showSnackbarException("用户名或密码不能为空", null)
                return@setOnClickListener
            }
            when (checkEmail()) {
                -2 -> {
                    showSnackbarException("请删除 @ 以及其后面的字符并重试", null)
                }

                -1 -> {
                    showSnackbarException("邮箱不能为空", null)
                }

                1 -> {
                    // Not cancelable, so it stays until onRegister calls cancel.
                    progressBar.setMessage("正在注册")
                    progressBar.setCancelable(false)
                    progressBar.show()
                    val email =
                        "${email.text}${if (config.emailWhitelistSuffix.isEmpty()) "" else emailSuffix.text}"
                    val pwd = password.text.toString()
                    val inviteCode = inviteCode.text.toString()
                    val code = captcha.text.toString()
                    // The invite code and captcha are passed as typed, even when their fields are
                    // hidden or empty.
                    function.register(email, pwd, inviteCode, code)
                }
            }
        }
    }

    // -1: email empty, -2: email contains '@' while a suffix is chosen separately, 1: ok
    fun checkEmail(): Int {
        if (email.text.toString().isEmpty()) {
            return -1
        }
        if (config.emailWhitelistSuffix.isNotEmpty() && email.text.toString().contains("@")) {
            return -2
        }
        return 1
    }

    /**
     * False when either the email or the password is empty; whitespace counts as content.
     */
    fun checkInput(): Boolean {
        if (email.text.toString().isEmpty() || password.text.toString().isEmpty()) {
            return false
        }

        return true
    }

    override fun onGetRegisterConfig(registerConfig: RegisterConfig?, e: Throwable?) {
        // Cancelled before the flag check, so the dialog from onCreate closes on both success and
        // failure.
        progressBar.cancel()
        if (BuildConfig.needRegisterConfig) {
            // A null config ends the screen, since the form cannot be set up without it; the toast
            // falls back to a generic reason when e has no message.
            if (registerConfig == null) {
                toast("获取配置失败: ${e?.message ?: "未知错误"}")
                finish()
                return
            }
            config = registerConfig

            if (config.emailWhitelistSuffix.isEmpty()) {
                // With no whitelist the label is hidden, and the email builders ignore it.
                emailSuffix.visibility = View.GONE
            } else {
                // Preselects the first suffix so the label holds a valid choice before the picker
                // is opened.
                emailSuffix.text = "@${config.emailWhitelistSuffix.first()}"
            }

            // The captcha hint and input are shown only when isEmailVerify is 1; any other value
            // hides both.
            captcha_hint.visibility =
                 if (config.isEmailVerify == 1) View.VISIBLE else View.GONE
            captcha_container.visibility =
                if (config.isEmailVerify == 1) View.VISIBLE else View.GONE

            // A preloaded invite code is submitted from the hidden field. Forcing invite to 1 must
            // come before the hint texts below, which read isInviteForce.
            if (currentLoadedConfig!!.inviteCode.isNotEmpty()) {
                inviteCode.setText(currentLoadedConfig!!.inviteCode)
                inviteCode.isEnabled = false
                config.isInviteForce = 1
                inviteCode.visibility = View.GONE
                invite_code_hint.visibility = View.GONE
            }

            // Hint and placeholder use the required text when isInviteForce is 1, otherwise the
            // optional text.
            invite_code_hint.text =
                getString(if (config.isInviteForce == 1) R.string.invite_code else R.string.invite_code_optinoal)
            inviteCode.hint =
                getString(if (config.isInviteForce == 1) R.string.invite_code else R.string.invite_code_optinoal)
        }
    }

    override fun onSendCaptchaResult(result: Boolean, e: Throwable?) {
        snackBar.dismiss()
        // Either an exception or a false result counts as failure; re-enabling the button lets the
        // user retry at once.
        if (e != null || !result) {
            showSnackbarException(e?.message ?: "发送验证码失败", e?.message)
            sendCaptcha.isEnabled = true
            return
        }
        countDown()
    }

    private fun countDown() {
        // Disposing first keeps a single countdown writing to the button.
        countDownTimer?.dispose()
        // Emits 0 to countDownSec-1 once a second, starting immediately, on the main thread
        // because it updates views. With 60 the label runs 60S, 59S down to 1S, then completion
        // restores the send text and enables the button.
        countDownTimer = Flowable.intervalRange(
            0, countDownSec, 0, 1, TimeUnit.SECONDS
        ).observeOn(AndroidSchedulers.mainThread())
            .doOnNext { t ->
                sendCaptcha.text = "${countDownSec - t}S"
            }.doOnComplete {
                sendCaptcha.isEnabled = true
                sendCaptcha.text = getString(R.string.send)
            }.subscribe()
    }

    override fun onDestroy() {
        // Stops the timer so it no longer touches views of a destroyed activity.
        countDownTimer?.dispose()
        super.onDestroy()
    }

    override fun onRegister(result: Boolean, e: Throwable?) {
        progressBar.cancel()
        // Either a false result or an exception is treated as failure, and the form stays open for
        // another try.
        if (!result || e != null) {
            showSnackbarException(e?.message ?: "注册失败, 未知错误", null)
            return
        }
        val bundle = Bundle()
        // Rebuilds the address the same way the click handlers do, so the caller receives the full
        // email under "email" and the password under "password".
        bundle.putString("email", "${email.text}${if (config.emailWhitelistSuffix.isEmpty()) "" else emailSuffix.text}")
        bundle.putString("password", password.text.toString())
        val intent = Intent()
        intent.putExtras(bundle)

        MaterialDialog(this).show {
            this.title(text = "注册成功")
            this.message(text = "你的密码是 ${this@RegisterActivity.password.text}")
            // Only this button sets RESULT_OK with the credentials; the negative button finishes
            // without setResult, so the caller gets the default canceled result.
            positiveButton(text = "立即登录") {
                setResult(RESULT_OK, intent)
                finish()
            }
            negativeButton(text = "好的") {
                finish()
            }
            lifecycleOwner(this@RegisterActivity)
        }
    }

    /**
     * Login callbacks are left empty because this screen performs no login.
     */
    override fun onLogin() {

    }

    override fun onLoginFailed(e: Throwable) {
    }

    override fun onLogout() {
        TODO("Not yet implemented")
    }

    override fun onPackageUpdated(pkgs: ArrayList<Pkg>, bar: Snackbar) {
        TODO("Not yet implemented")
    }

    override fun onPackageUpdateFailed(e: Throwable) {
        TODO("Not yet implemented")
    }

    override fun showUpdate(msg: String, downloadUrl: String) {
        TODO("Not yet implemented")
    }

    override fun showNotice(url: String) {
        TODO("Not yet implemented")
    }
}
