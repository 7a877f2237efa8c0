/*
 * Login screen that picks a WHMCS or V2board backend Function from BuildConfig.whmcs and asks it
 * to log in with the entered or just-registered credentials. Before each login call, the input is
 * checked to be non-empty and a progress dialog is shown. The Function reports back through the
 * FunctionCallback methods. onLogin closes the dialog and finishes with RESULT_OK, while
 * onLoginFailed closes the dialog and shows the error in a snackbar.
 */
package io.beltaro.nil

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import io.beltaro.nil.function.Function
import io.beltaro.nil.function.FunctionCallback
import io.beltaro.nil.function.V2boardFunction
import io.beltaro.nil.function.WhmcsFunction
import java.util.ArrayList

class LoginActivity: BaseActivity(), FunctionCallback {

    companion object{
        const val REQUEST_CODE_REGISTER = 0x1111
    }

    /**
     * Assigned in onCreate before any click listener can run, so the safe calls on it do not skip
     * the login there.
     */
    var function:Function? = null

    /**
     * Created on first use and then reused for every login attempt, so show and cancel always act
     * on the same dialog.
     */
    val progressBar: ProgressDialog by lazy {
        ProgressDialog(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The register link stays hidden unless the build enables registration.
        findViewById<TextView>(R.id.register).visibility = if (BuildConfig.enableRegister) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.register).setOnClickListener {
            startActivityForResult(Intent(this,RegisterActivity::class.java), REQUEST_CODE_REGISTER)
        }

        function = if (BuildConfig.whmcs) {
            WhmcsFunction(this,this)
        }else {
            V2boardFunction(this,this)
        }

        findViewById<MaterialCardView>(R.id.login).setOnClickListener {
            if (!checkInput()) {
                showSnackbarException(getString(R.string.invalidUsername),null)
                return@setOnClickListener
            }
            progressBar.setMessage(getString(R.string.logging))
            progressBar.show()
            function?.login(
                findViewById<EditText>(R.id.email).text.toString(),
                findViewById<EditText>(R.id.password).text.toString()
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes, and a registration that did not return RESULT_OK, fall through to
        // the default handling.
        if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_OK) {
            data?.extras?.let {
                val email = it.getString("email")
                val password = it.getString("password")
                // Missing extras become empty strings and fail this check, so the non-null
                // assertions below never see null.
                if (!checkInput(email?:"",password?:"")){
                    showSnackbarException(getString(R.string.invalidUsername),null)
                    return
                }
                progressBar.setMessage(getString(R.string.logging))
                progressBar.show()
                function?.login(
                    email!!,
                    password!!
                )
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Reads the two input fields; used before a login started from the login button.
     */
    fun checkInput():Boolean{
        if (findViewById<EditText>(R.id.email).text.toString().isEmpty()) return false
        if (findViewById<EditText>(R.id.password).text.toString().isEmpty()) return false
        return true
    }

    /**
     * Same non-empty rule as the no-argument version, applied to credentials returned by the
     * registration screen.
     */
    fun checkInput(email:String,password:String):Boolean{
        if (email.isEmpty()) return false
        if (password.isEmpty()) return false
        return true
    }

    override fun onLogin() {
        // The dialog is closed before finishing so it is not left showing over a finished
        // activity.
        progressBar.cancel()
        setResult(RESULT_OK)
        finish()
    }

    override fun onLoginFailed(e: Throwable) {
        progressBar.cancel()
        // Errors without a message fall back to a generic localized text.
        val message = e.message ?: getString(R.string.unknownError)
        showSnackbarException(
            message,
            null
        )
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

    override fun showNotice(url: String) {
        TODO("Not yet implemented")
    }

    override fun showUpdate(msg: String, downloadUrl: String) {
        TODO("Not yet implemented")
    }

    override fun onGetRegisterConfig(config: RegisterConfig?, e: Throwable?) {
        TODO("Not yet implemented")
    }

    override fun onSendCaptchaResult(result: Boolean, e: Throwable?) {
        TODO("Not yet implemented")
    }

    override fun onRegister(result: Boolean, e: Throwable?) {
        TODO("Not yet implemented")
    }
}
