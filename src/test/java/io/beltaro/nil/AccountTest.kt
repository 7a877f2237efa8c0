/*
 * Drives the account screens under Robolectric against a local panel server that each test starts
 * and stops. Helpers find the visible Snackbar text, log in from the main screen and hand the
 * result back, and tap items in a dialog's list. The tests cover login checks, registration with
 * email codes and error pages, package sync, expired packages and purchase, update notices, the
 * site menu, logout and register-config parsing. Server hooks such as failNext make one panel call
 * fail, which shows up as HTTP 502.
 */
package io.beltaro.nil

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.webkit.WebView
import android.widget.Button
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.orhanobut.hawk.Hawk
import io.beltaro.nil.design.view.TextCard
import io.beltaro.nil.remote.withProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.panel.PanelServer

/** The text of the Snackbar on screen, or null. */
fun snackbar(activity: Activity): String? {
    // Searches depth-first, and the first shown snackbar_text view wins; hidden views are skipped,
    // so a dismissed Snackbar reads as null.
    fun find(view: View): TextView? = when {
        view.id == com.google.android.material.R.id.snackbar_text && view.isShown -> view as TextView
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    return find(activity.window.decorView)?.text?.toString()
}

/** Opens the login screen from the main screen's login row and logs in. */
fun login(main: Activity, email: String, password: String): LoginActivity {
    main.findViewById<TextCard>(R.id.login).performClick()
    // The main screen starts login for a result. Its intent builds the login activity, and setup
    // takes that activity through create, start and resume.
    val started = shadowOf(main).nextStartedActivityForResult
    val login = Robolectric.buildActivity(LoginActivity::class.java, started.intent).setup().get()
    login.findViewById<EditText>(R.id.email).setText(email)
    login.findViewById<EditText>(R.id.password).setText(password)
    // Returns right after the tap, without waiting for the panel's answer.
    login.findViewById<View>(R.id.login).performClick()
    return login
}

/** Logs in as a new user would, and hands the login screen's result back to the main screen. */
fun loginFromMain(main: Activity, email: String, password: String) {
    val login = login(main, email, password)
    // The login's result is only set once the login screen finishes.
    waitFor { login.isFinishing }
    // login already took the request intent, so this falls back to a new intent for LoginActivity.
    // receiveResult then delivers the login's result code and data to the main screen.
    shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult?.intent ?: Intent(main, LoginActivity::class.java),
        shadowOf(login).resultCode, shadowOf(login).resultIntent)
}

/** The dialog on screen, once it shows. */
fun dialog(): MaterialDialog {
    // Only counts the latest dialog when it is a MaterialDialog and is showing.
    waitFor { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true }
    return ShadowDialog.getLatestDialog() as MaterialDialog
}

/** Taps the item at this position of the list or grid on screen. */
fun pick(position: Int) {
    val list = dialog().getRecyclerView()
    // Rows are bound lazily, so the holder at a position can be null until layout has run; the
    // wait covers that.
    waitFor { list.findViewHolderForAdapterPosition(position) != null }
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

/** Runs the panel stand-in around each test. */
class Panel : ExternalResource() {
    lateinit var server: PanelServer

    /**
     * A fresh server for each test, so marks and failures do not leak into the next test.
     */
    override fun before() {
        server = PanelServer.start()
    }

    override fun after() {
        server.stop()
    }
}

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule
    val panelRule = Panel()
    private val panel get() = panelRule.server

    @Test
    fun loginChecksFieldsAndPassword() {
        // Empty fields are rejected on the device: the invalid-username message shows and the
        // panel receives no request.
        val main = launch()
        val empty = login(main, "", "")
        waitFor { snackbar(empty) != null }
        assertEquals(empty.getString(R.string.invalidUsername), snackbar(empty))
        assertTrue(panel.requests.isEmpty())

        // A wrong password shows the panel's message and stores no user.
        val wrong = login(main, "alice@nil.test", "nope")
        waitFor { snackbar(wrong) != null }
        assertEquals("邮箱或密码错误", snackbar(wrong))
        assertTrue(!Hawk.contains(KEY_USER))
    }

    @Test
    fun loginWelcomesUserAndSyncsPackages() {
        // Marked as paid, so the sync after login finds a package.
        panel.markPaid("alice@nil.test")
        val main = launch()
        loginFromMain(main, "alice@nil.test", "alice-pass")
        val welcome = main.getString(R.string.welcome).format("Alice")
        waitFor { main.findViewById<TextView>(R.id.loginNew).text == welcome }
        waitFor { main.findViewById<TextView>(R.id.currentPackage).text == "月付套餐" }

        // Active profile id 1 with a positive updatedAt shows that commitAsync's download
        // finished, because only its success path stamps the time.
        val profile = runBlocking { withProfile { queryActive() } }!!
        assertEquals(1L, profile.id)
        assertTrue(profile.updatedAt > 0)
        assertEquals("97.0 GB", main.findViewById<TextView>(R.id.trafficLeft).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<TextView>(R.id.status).visibility)
    }

    @Test
    fun registerWithEmailCodeThenLogsIn() {
        val main = launch()
        val login = login(main, "", "")
        login.findViewById<View>(R.id.register).performClick()
        val started = shadowOf(login).nextStartedActivityForResult
        val register = Robolectric.buildActivity(RegisterActivity::class.java, started.intent).setup().get()
        val suffix = register.findViewById<TextView>(R.id.emailSuffix)
        // The suffix comes from the panel's register config, so it only shows after that config
        // has loaded.
        waitFor { suffix.text == "@nil.test" }
        assertEquals(View.VISIBLE, register.findViewById<View>(R.id.captcha_container).visibility)
        assertEquals(register.getString(R.string.invite_code), register.findViewById<TextView>(R.id.invite_code_hint).text)

        val email = register.findViewById<EditText>(R.id.email)
        val send = register.findViewById<Button>(R.id.sendCaptcha)
        // An empty email is refused before any request is made.
        send.performClick()
        assertEquals("邮箱不能为空", snackbar(register).also { waitFor { snackbar(register) != null } } ?: snackbar(register))
        email.setText("carol@mail.test")
        send.performClick()
        // A full address containing @ is refused, because the suffix is chosen separately.
        waitFor { snackbar(register) == "请删除 @ 以及其后面的字符并重试" }

        email.setText("carol")
        suffix.performClick()
        // Chooses the second suffix in the picker dialog.
        pick(1)
        assertEquals("@mail.test", suffix.text)
        send.performClick()
        // Sending disables the button and starts the countdown shown on it.
        assertTrue(!send.isEnabled)
        waitFor { send.text == "60S" }
        register.findViewById<EditText>(R.id.password).setText("carol-pass")
        register.findViewById<EditText>(R.id.inviteCode).setText("WELCOME")
        register.findViewById<EditText>(R.id.captcha).setText("000000")
        register.findViewById<View>(R.id.doRegister).performClick()
        // The panel rejects the wrong code, and its message is shown.
        waitFor { snackbar(register) == "邮箱验证码有误" }

        // Uses the code the panel actually issued for this address.
        register.findViewById<EditText>(R.id.captcha).setText(panel.emailCode("carol@mail.test"))
        register.findViewById<View>(R.id.doRegister).performClick()
        // The positive button of the success dialog closes the register screen.
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(register.isFinishing)
        // The register result goes back to the login screen, which then finishes with OK and
        // stores the new user as carol.
        shadowOf(login).receiveResult(started.intent, shadowOf(register).resultCode, shadowOf(register).resultIntent)
        waitFor { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(Hawk.get<Token>(KEY_USER).name == "carol")
    }

    @Test
    fun registerReportsProxyErrorPages() {
        val login = login(launch(), "", "")
        login.findViewById<View>(R.id.register).performClick()
        val intent = shadowOf(login).nextStartedActivityForResult.intent
        // The config call fails once, so the register screen closes with a toast that gives the
        // HTTP status.
        panel.failNext("api/v1/passport/comm/config")
        val broken = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
        waitFor { broken.isFinishing }
        assertEquals("获取配置失败: HTTP 502", ShadowToast.getTextOfLatestToast())

        // A second screen built from the same intent gets the config normally.
        val register = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
        waitFor { register.findViewById<TextView>(R.id.emailSuffix).text == "@nil.test" }
        register.findViewById<EditText>(R.id.email).setText("carol")
        register.findViewById<EditText>(R.id.password).setText("carol-pass")
        val send = register.findViewById<Button>(R.id.sendCaptcha)
        panel.failNext("api/v1/passport/comm/sendEmailVerify")
        send.performClick()
        // A failed code request shows the status and enables the button again.
        waitFor { snackbar(register) == "HTTP 502" && send.isEnabled }
        panel.failNext("api/v1/passport/auth/register")
        register.findViewById<View>(R.id.doRegister).performClick()
        // The progress dialog must close before the registration error is checked.
        waitFor { !(ShadowDialog.getLatestDialog() as android.app.ProgressDialog).isShowing }
        assertEquals("HTTP 502", snackbar(register))
    }

    @Test
    fun unpaidPlanFlagsProfilesAndOffersPurchase() {
        panel.markPaid("alice@nil.test")
        loginFromMain(launch(), "alice@nil.test", "alice-pass")
        // Waits until the first login's sync has stored an active profile.
        waitFor { runBlocking { withProfile { queryActive() } } != null }

        // With the package now expired, a new main screen offers a purchase and flags every stored
        // profile.
        panel.markExpired("alice@nil.test")
        val main = launch()
        waitFor { snackbar(main) == main.getString(R.string.noPackage) }
        assertTrue(runBlocking { withProfile { queryAll() } }.all { it.pkgExpired })
        // The Snackbar's action opens the plans screen.
        main.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        val plans = Robolectric.buildActivity(PlansActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = plans.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.mainList)
        waitFor { list.adapter!!.itemCount == 2 && list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = dialog()
        waitFor { shadowOf(detail.findViewById<WebView>(R.id.web_view)).lastLoadData != null }
        val html = shadowOf(detail.findViewById<WebView>(R.id.web_view)).lastLoadData.data
        // The HTML comes from V2boardOrderFunc.detail, which divides cents by 100. The missing 季付
        // item means that plan's quarter price is null.
        assertTrue(html.contains("100 GB 每月") && html.contains("月付: ¥10.00") && html.contains("年付: ¥100.00") && !html.contains("季付"))
        // Clears earlier starts, so the next started activity is the purchase page.
        shadowOf(plans).clearNextStartedActivities()
        detail.getActionButton(WhichButton.POSITIVE).performClick()
        waitFor { shadowOf(plans).peekNextStartedActivity() != null }
        val page = shadowOf(plans).nextStartedActivity.data.toString()
        // The page logs in with the temporary token and redirects to plan 1, and the panel serves
        // it.
        assertTrue(page.contains("token2Login") && page.endsWith("redirect=/plan/1"))
        assertEquals(200, (java.net.URL(page).openConnection() as java.net.HttpURLConnection).responseCode)
    }

    @Test
    fun newVersionAndNoticeShowOnSync() {
        panel.markPaid("alice@nil.test")
        // A higher version code and a notice version make the sync show both dialogs.
        panel.config.addProperty("lastVersionCode", 10502)
        panel.config.addProperty("noticeVersion", 3)
        loginFromMain(launch(), "alice@nil.test", "alice-pass")
        val titles = mutableListOf<String>()
        waitFor {
            // Collects the titles of every MaterialDialog shown so far.
            ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().forEach { dialog ->
                dialog.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_title)?.let { titles += it.text.toString() }
            }
            Hawk.get(KEY_NOTICE_VERSION, 0) == 3 && titles.isNotEmpty()
        }
        assertTrue(titles.contains(RuntimeEnvironment.getApplication().getString(R.string.newVersion)))
        assertEquals(2, ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().size)
    }

    @Test
    fun officialSiteFromMenu() {
        val main = launch()
        main.findViewById<View>(R.id.menuBtn).performClick()
        // The third menu item opens the official site URL from the panel config.
        pick(2)
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(panel.config.get("officialSiteUrl").asString, shadowOf(main).nextStartedActivity.data.toString())

        panel.stop()
        // With the loaded config cleared and the server stopped, the same tap ends in the
        // fetch-failure message.
        currentLoadedConfig = null
        main.findViewById<View>(R.id.menuBtn).performClick()
        pick(2)
        waitFor { snackbar(main) == main.getString(R.string.fetchFailure) }
    }

    @Test
    fun logoutAsksThenClearsProfiles() {
        panel.markPaid("alice@nil.test")
        val main = launch()
        loginFromMain(main, "alice@nil.test", "alice-pass")
        waitFor { runBlocking { withProfile { queryActive() } } != null }

        main.findViewById<View>(R.id.user).performClick()
        // Cancelling keeps the user logged in.
        dialog().getActionButton(WhichButton.NEGATIVE).performClick()
        assertTrue(Hawk.contains(KEY_USER))

        main.findViewById<View>(R.id.user).performClick()
        // Confirming clears all profiles and the user, shows the login row again and sends
        // ACTION_STOP to the VPN service.
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        waitFor { runBlocking { withProfile { queryAll() } }.isEmpty() && main.findViewById<View>(R.id.login).visibility == View.VISIBLE }
        assertTrue(!Hawk.contains(KEY_USER))
        assertEquals(io.beltaro.nil.service.ClashVpnService.ACTION_STOP, shadowOf(main.application).nextStartedService.action)
    }

    @Test
    fun syncReportsTimeoutAndErrorPage() {
        panel.markPaid("alice@nil.test")
        loginFromMain(launch(), "alice@nil.test", "alice-pass")
        // The subscription call stalls once, so the sync on the next main screen gives up and
        // offers a retry action.
        panel.stallNext("api/v1/user/getSubscribe")
        val main = launch()
        waitFor(20) { main.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)?.text == main.getString(R.string.retry) }
        // Retry fetches again, and this time it succeeds.
        main.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        waitFor { main.findViewById<TextView>(R.id.currentPackage).text == "月付套餐" }

        // A failing call shows the HTTP status instead.
        panel.failNext("api/v1/user/getSubscribe")
        val failed = launch()
        waitFor { snackbar(failed) == "HTTP 502" }
    }

    @Test
    fun registerConfigTakesSuffixesAsStringOrArray() {
        // The whitelist can arrive as a JSON array, as a string holding a JSON array, or as "0"
        // for none; all three become a plain list.
        val gson = com.google.gson.GsonBuilder().registerTypeAdapter(RegisterConfig::class.java, RegisterDeserilizer()).create()
        fun suffixes(json: String) = gson.fromJson(json, RegisterConfig::class.java).emailWhitelistSuffix.toList()
        assertEquals(listOf("a.test", "b.test"), suffixes("""{"emailWhitelistSuffix": "[\"a.test\",\"b.test\"]"}"""))
        assertEquals(listOf("a.test"), suffixes("""{"isEmailVerify": 1, "emailWhitelistSuffix": ["a.test"]}"""))
        assertEquals(emptyList<String>(), suffixes("""{"emailWhitelistSuffix": "0"}"""))
    }
}
