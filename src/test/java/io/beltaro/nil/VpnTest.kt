/*
 * End-to-end checks of the app against the Panel rule's server: login and package sync, starting
 * and stopping the VPN service, proxy mode and node choice, switching profiles, subscription
 * refresh, logs, network settings, the about dialog and the broken-install screen. Robolectric
 * does not run started services by itself, so runService plays the system's part. loggedIn and
 * startVpn build the common starting state. Each step acts through a click and then polls with
 * waitFor, because the app updates its views from background work.
 */
package io.beltaro.nil

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.orhanobut.hawk.Hawk
import io.beltaro.nil.core.model.General
import io.beltaro.nil.remote.ProfileClient
import io.beltaro.nil.remote.withClash
import io.beltaro.nil.remote.withProfile
import io.beltaro.nil.service.ClashVpnService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import stubs.core.ShadowBridge
import stubs.core.ShadowVpnBuilder

/** The rows of the list that a screen shows in its fragment frame. */
fun rows(activity: Activity): ViewGroup {
    // Waits for the fragment to attach its view. A list inside a ScrollView is unwrapped to its
    // single child, and anything that is not a ViewGroup fails the cast.
    val frame = activity.findViewById<FrameLayout>(R.id.fragment)
    waitFor { frame.childCount > 0 }
    val child = frame.getChildAt(0)
    return (if (child is android.widget.ScrollView) child.getChildAt(0) else child) as ViewGroup
}

fun text(row: View) = (row as TextView).text.toString()

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    @get:Rule
    val panelRule = Panel()
    // The server the Panel rule keeps for each test; tests mark users paid on it, reset
    // subscriptions and read the requests it received.
    private val panel get() = panelRule.server
    // Kept after the first runService, so later commands such as a stop reach the same service
    // instance instead of a new one.
    private var service: ServiceController<ClashVpnService>? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun endProcess() {
        // running belongs to the service class, not to an instance, so a later test in the same
        // JVM would otherwise see it still set.
        ClashVpnService.running = false // the process ends with the test
    }

    /** Acts as the system: runs the intent the app last sent to its VPN service. */
    private fun runService() {
        // nextStartedService takes the intent off the queue, so each call handles one start
        // request; startCommand delivers it with flags 0 and start id 1.
        val intent = shadowOf(app).nextStartedService
        val controller = service ?: Robolectric.buildService(ClashVpnService::class.java, intent).create().also { service = it }
        controller.withIntent(intent).startCommand(0, 1)
    }

    /** A paid user, logged in from the main screen, whose package became the active profile. */
    private fun loggedIn(): Activity {
        // Marked paid before launch, so the sync after login finds a package to make the active
        // profile.
        panel.markPaid("alice@nil.test")
        val main = launch()
        loginFromMain(main, "alice@nil.test", "alice-pass")
        waitFor { main.findViewById<TextView>(R.id.currentPackage).text == "月付套餐" }
        return main
    }

    private fun startVpn(main: Activity) {
        // A null prepare result means VPN permission is already granted, so the tap starts the
        // service without a confirmation activity.
        ShadowVpnService.setPrepareResult(null)
        waitFor { main.findViewById<TextView>(R.id.status).text == main.getString(R.string.tap_to_start) }
        main.findViewById<View>(R.id.status).performClick()
        waitFor { shadowOf(app).peekNextStartedService() != null }
        runService()
        waitFor { main.findViewById<TextView>(R.id.status).text == main.getString(R.string.running) }
    }

    private fun menu(main: Activity, item: Int): Activity {
        main.findViewById<View>(R.id.menuBtn).performClick()
        pick(item)
        // peek leaves the intent queued so its component names the class to build;
        // nextStartedActivity then takes it off the queue for that activity.
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(Activity::class.java.classLoader!!.loadClass(
            shadowOf(main).peekNextStartedActivity().component!!.className).asSubclass(Activity::class.java),
            shadowOf(main).nextStartedActivity).setup().get()
    }


    @Test
    fun tapStartsAndStopsVpn() {
        val first = launchController()
        val out = first.get()
        out.findViewById<View>(R.id.connectionButton).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(out).nextStartedActivity.component!!.className)

        loginFromMain(out, "bob@nil.test", "bob-pass")
        waitFor { snackbar(out) == out.getString(R.string.noPackage) } // the unpaid sync has ended
        out.findViewById<View>(R.id.status).performClick()
        // Bob is logged in but unpaid, so tapping the status asks for a package first.
        waitFor { snackbar(out) == out.getString(R.string.selectPackageFirst) }

        panel.markPaid("bob@nil.test")
        first.pause().stop().destroy() // one main screen at a time, as on a device
        val main = launch()
        waitFor { main.findViewById<TextView>(R.id.currentPackage).text == "月付套餐" }
        val confirm = ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
        // The confirm activity is registered so the prepare intent resolves; prepare then returns
        // it, and the app asks for permission by starting it for a result.
        shadowOf(app.packageManager).addActivityIfNotPresent(confirm)
        ShadowVpnService.setPrepareResult(Intent().setComponent(confirm))
        shadowOf(main).clearNextStartedActivities()
        main.findViewById<View>(R.id.connectionButton).performClick()
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val prepare = shadowOf(main).nextStartedActivityForResult
        assertEquals(confirm, prepare.intent.component)
        ShadowVpnService.setPrepareResult(null)
        shadowOf(main).receiveResult(prepare.intent, Activity.RESULT_OK, null)
        runService()
        waitFor { main.findViewById<TextView>(R.id.status).text == main.getString(R.string.running) }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.proxies).visibility)

        // 1500 bytes written to ShadowVpnBuilder.device count as 1500 / 1024 = 1.4648 KB, shown
        // rounded as 1.46 KB.
        ParcelFileDescriptor.AutoCloseOutputStream(ShadowVpnBuilder.device).use { it.write(ByteArray(1500)) }
        waitFor { main.findViewById<TextView>(R.id.usage).text == main.getString(R.string.format_traffic_forwarded, "1.46 KB") }

        main.findViewById<View>(R.id.status).performClick()
        runService()
        waitFor { main.findViewById<TextView>(R.id.status).text == main.getString(R.string.tap_to_start) }
        assertEquals(View.GONE, main.findViewById<View>(R.id.proxies).visibility)

        val id = runBlocking { withProfile { queryActive() } }!!.id
        // The active profile's file now lists no proxies; the test expects the start to fail with
        // the start-failure snackbar and the running flag to stay false.
        ProfileClient.fileOf(id).writeText("proxies: []\n")
        main.findViewById<View>(R.id.status).performClick()
        runService()
        waitFor { snackbar(main) == main.getString(R.string.clash_start_failure) }
        assertFalse(ClashVpnService.running)
    }

    @Test
    fun proxyModeAndNodeFollowChoice() {
        val main = loggedIn()
        startVpn(main)
        main.findViewById<View>(R.id.proxies).performClick()
        val proxies = Robolectric.buildActivity(ProxiesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        var list = rows(proxies)
        // The list holds seven rows; row 2 is rule mode, checked as the current mode before any
        // choice.
        waitFor { list.childCount == 7 }
        assertEquals(main.getString(R.string.rule_mode) + " ✓", text(list.getChildAt(2)))
        list.getChildAt(1).performClick()
        // A choice rebuilds the list as a new view, so the wait compares against the old instance,
        // and later steps read rows again instead of keeping stale children.
        waitFor { rows(proxies) !== list && text(rows(proxies).getChildAt(1)).endsWith("✓") }
        assertEquals(General.Mode.GLOBAL.name, Hawk.get(KEY_MODE))
        assertEquals(General.Mode.GLOBAL, runBlocking { withClash { queryGeneral() } }.mode)

        list = rows(proxies)
        assertEquals("Proxy / node-hk ✓", text(list.getChildAt(3)))
        list.getChildAt(4).performClick()
        // Row 3 holds the Proxy group's current node; clicking row 4 moves the check mark to
        // node-jp.
        waitFor { rows(proxies) !== list && text(rows(proxies).getChildAt(4)) == "Proxy / node-jp ✓" }

        main.findViewById<View>(R.id.status).performClick()
        runService()
        startVpn(main)
        // the new start loads the profile's own mode; the stored choice is applied again after it
        waitFor { runBlocking { withClash { queryGeneral() } }.mode == General.Mode.GLOBAL }
        waitFor { main.findViewById<TextView>(R.id.currentNode).text == main.getString(R.string.global_mode) }
    }

    @Test
    fun packageChoiceMakesProfileActive() {
        val main = loggedIn()
        val first = runBlocking { withProfile { queryActive() } }!!
        // Adds a second profile with id 7, copied from the active one but inactive and expired, so
        // the list has a row to switch to.
        runBlocking { withProfile { update(7, first.copy(id = 7, name = "旧套餐", isActive = false).apply { pkgExpired = true }) } }
        main.findViewById<View>(R.id.profiles).performClick()
        val profiles = Robolectric.buildActivity(ProfilesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = rows(profiles)
        waitFor { list.childCount == 2 }
        // Row 0 is the active package, with a check mark, its expiry and traffic details taken
        // from the cached package list.
        assertTrue(text(list.getChildAt(0)).startsWith("✓ 月付套餐\n到期: ") && text(list.getChildAt(0)).endsWith("剩余 97.0 GB"))
        assertTrue(text(list.getChildAt(1)).endsWith("(已过期)"))
        list.getChildAt(1).performClick()
        waitFor { profiles.isFinishing }
        assertEquals(7L, runBlocking { withProfile { queryActive() } }!!.id)

        Hawk.delete(KEY_PACKAGE) // no package list cached: the profiles show without details
        val uncached = rows(Robolectric.buildActivity(ProfilesActivity::class.java).setup().get())
        waitFor { uncached.childCount == 2 }
        // Without cached details, each row holds only the name and a newline; row 0 has no check
        // mark because profile 7 is now active.
        assertEquals("月付套餐\n", text(uncached.getChildAt(0)))
    }

    @Test
    fun changedSubscribeUrlDownloadsProfileAgain() {
        loggedIn()
        val before = runBlocking { withProfile { queryActive() } }!!
        // A new subscription URL on the server; the next launch's sync should download the profile
        // again under the same id.
        panel.resetSubscription("alice@nil.test")
        launch()
        waitFor { runBlocking { withProfile { queryById(before.id) } }!!.let { it.uri != before.uri && it.updatedAt > before.updatedAt } }
        val token = runBlocking { withProfile { queryById(before.id) } }!!.uri.getQueryParameter("token")
        assertTrue(panel.requests.any { it == "GET /api/v1/client/subscribe?token=$token" })
    }

    @Test
    fun logsShowTheAppsLog() {
        loggedIn()
        val main = launch()
        waitFor { snackbar(main) == null }
        val logs = menu(main, 0)
        val text = (logs.findViewById<FrameLayout>(R.id.fragment).getChildAt(0) as ViewGroup).getChildAt(0) as TextView
        waitFor { text.text.isNotEmpty() }
        assertTrue(text.text.contains("I/diffPackage: areItemsTheSame"))
    }

    @Test
    fun networkSettingsApplyAtNextStart() {
        val main = loggedIn()
        val settings = menu(main, 1)
        text(rows(settings).getChildAt(0)).let { assertEquals("网络", it) }
        rows(settings).getChildAt(0).performClick()
        val network = Robolectric.buildActivity(SettingsNetworkActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val dns = network.findViewById<FrameLayout>(R.id.fragment).let { waitFor { it.childCount > 0 }; it.getChildAt(0) as Switch }
        assertTrue(dns.isChecked)
        // The switch is turned off before the VPN starts, and the test expects
        // ShadowBridge.dnsOverride to be false after the start.
        dns.performClick()

        startVpn(main)
        assertFalse(ShadowBridge.dnsOverride)
        val running = Robolectric.buildActivity(SettingsNetworkActivity::class.java).setup().get()
        // While the VPN runs, the network screen shows the options-unavailable snackbar and
        // disables the switch.
        waitFor { snackbar(running) == running.getString(R.string.options_unavailable) }
        assertFalse((running.findViewById<FrameLayout>(R.id.fragment).getChildAt(0) as Switch).isEnabled)
    }

    @Test
    fun aboutShowsNameAndVersion() {
        val main = launch()
        main.findViewById<View>(R.id.menuBtn).performClick()
        pick(3)
        // The wait needs both an AlertDialog and that it is showing before its views are read.
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog && ShadowDialog.getLatestDialog().isShowing }
        val about = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.launch_name), about.findViewById<TextView>(android.R.id.title).text)
        assertEquals("1.5.1", about.findViewById<TextView>(android.R.id.summary).text)
    }

    @Test
    fun brokenInstallShowsItsScreen() {
        // With the native library reported missing, running the application's onCreate again
        // starts the broken-install screen.
        ShadowBridge.nativeLibraryMissing = true
        app.onCreate()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ApkBrokenActivity::class.java.name, intent.component!!.className)
        val broken = Robolectric.buildActivity(ApkBrokenActivity::class.java, intent).setup().get()
        val options = broken.findViewById<ViewGroup>(R.id.commonUi)
        val pages = listOf(R.string.about_split_apks_url, R.string.google_play_url, R.string.github_releases_url)
        // Each of the three options opens an intent whose data is its URL string, in the order of
        // the list.
        pages.forEachIndexed { index, url ->
            options.getChildAt(index).performClick()
            assertEquals(broken.getString(url), shadowOf(broken).nextStartedActivity.data.toString())
        }
        @Suppress("DEPRECATION")
        broken.onBackPressed()
        assertTrue(broken.isFinishing)
    }
}
