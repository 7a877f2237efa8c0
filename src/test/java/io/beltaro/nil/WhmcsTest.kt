/*
 * Runs the Whmcs build against the Panel rule's server. An unpaid login shows a fixed no-package
 * message and a welcome with the user's name. Once the user is marked paid, a new launch syncs the
 * package into the active profile, whose URL points at the local server. Without a cached package
 * list, the profile row shows only the check mark and the name.
 */
package io.beltaro.nil

import android.widget.TextView
import com.orhanobut.hawk.Hawk
import io.beltaro.nil.remote.withProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Whmcs build (-Dwhmcs=true): login through Api/v2/login, packages through Api/v2/fetch. */
@RunWith(RobolectricTestRunner::class)
class WhmcsTest {
    @get:Rule
    val panelRule = Panel()
    private val panel get() = panelRule.server

    @Test
    fun loginAndPackagesThroughWhmcsApi() {
        val main = launch()
        loginFromMain(main, "bob@nil.test", "bob-pass")
        waitFor { snackbar(main) == "无法获取到你的套餐, 如你已购买请前往官网通过工单联系我们." }
        assertEquals(main.getString(R.string.welcome).format("Bob"), main.findViewById<TextView>(R.id.loginNew).text)

        panel.markPaid("bob@nil.test")
        val again = launch()
        waitFor { again.findViewById<TextView>(R.id.currentPackage).text == "月付套餐" }
        val profile = runBlocking { withProfile { queryActive() } }!!
        // The port is whichever one the local server took, so the pattern accepts any digits
        // there.
        assertTrue(profile.uri.toString().matches(Regex("http://127.0.0.1:\\d+/sub/1/\\w+")))
        // Both the login and the package fetch must have reached the server as POST requests.
        assertTrue(panel.requests.any { it.startsWith("POST /Api/v2/login") } && panel.requests.any { it.startsWith("POST /Api/v2/fetch") })

        Hawk.delete(KEY_PACKAGE) // no package list cached: the profile shows without details
        val list = rows(Robolectric.buildActivity(ProfilesActivity::class.java).setup().get())
        waitFor { list.childCount == 1 }
        assertEquals("✓ 月付套餐\n", text(list.getChildAt(0)))
    }
}
