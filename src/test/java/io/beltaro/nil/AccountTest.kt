package io.beltaro.nil

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.orhanobut.hawk.Hawk
import io.beltaro.nil.design.view.TextCard
import io.beltaro.nil.remote.withProfile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.panel.PanelServer

/** The text of the Snackbar on screen, or null. */
fun snackbar(activity: Activity): String? {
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
    val started = shadowOf(main).nextStartedActivityForResult
    val login = Robolectric.buildActivity(LoginActivity::class.java, started.intent).setup().get()
    login.findViewById<EditText>(R.id.email).setText(email)
    login.findViewById<EditText>(R.id.password).setText(password)
    login.findViewById<View>(R.id.login).performClick()
    return login
}

/** Logs in as a new user would, and hands the login screen's result back to the main screen. */
fun loginFromMain(main: Activity, email: String, password: String) {
    val login = login(main, email, password)
    waitFor { login.isFinishing }
    shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult?.intent ?: Intent(main, LoginActivity::class.java),
        shadowOf(login).resultCode, shadowOf(login).resultIntent)
}

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var panel: PanelServer

    @Before
    fun startPanel() {
        panel = PanelServer.start()
    }

    @After
    fun stopPanel() {
        panel.stop()
    }

    @Test
    fun loginChecksFieldsAndPassword() {
        val main = launch()
        val empty = login(main, "", "")
        waitFor { snackbar(empty) != null }
        assertEquals(empty.getString(R.string.invalidUsername), snackbar(empty))
        assertTrue(panel.requests.isEmpty())

        val wrong = login(main, "alice@nil.test", "nope")
        waitFor { snackbar(wrong) != null }
        assertEquals("邮箱或密码错误", snackbar(wrong))
        assertTrue(!Hawk.contains(KEY_USER))
    }

    @Test
    fun loginWelcomesUserAndSyncsPackages() {
        panel.markPaid("alice@nil.test")
        val main = launch()
        loginFromMain(main, "alice@nil.test", "alice-pass")
        val welcome = main.getString(R.string.welcome).format("Alice")
        waitFor { main.findViewById<TextView>(R.id.loginNew).text == welcome }
        waitFor { main.findViewById<TextView>(R.id.currentPackage).text == "月付套餐" }

        val profile = runBlocking { withProfile { queryActive() } }!!
        assertEquals(1L, profile.id)
        assertTrue(profile.updatedAt > 0)
        assertEquals("97.0 GB", main.findViewById<TextView>(R.id.trafficLeft).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<TextView>(R.id.status).visibility)
    }
}
