/*
 * Shared test helpers and a launch check. launch brings up the one activity the manifest marks as
 * launcher, and waitFor runs main-looper tasks while background work finishes. The test starts the
 * app logged out and checks the main screen: the mode line, the login card, and the hidden status,
 * package and profile views.
 */
package io.beltaro.nil

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import io.beltaro.nil.design.view.TextCard
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Runs the main looper until the condition holds, as the app's coroutines finish off it. */
fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    // The condition is checked first, so one that already holds returns without idling; after the
    // given wall-clock seconds, check throws IllegalStateException.
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Advancing the main looper by 10 ms runs the tasks due by then; the real sleep gives
        // other threads time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Starts the manifest's launcher activity, as a device's launcher would. */
fun launch(): Activity = launchController().get()

fun launchController(): ActivityController<Activity> {
    val context = RuntimeEnvironment.getApplication()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
    // single() throws if no activity, or more than one, answers the launcher intent.
    val launcher = context.packageManager.queryIntentActivities(intent, 0).single().activityInfo
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(launcher.name) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup()
}

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsLoggedOutMainScreen() {
        val activity = launch()
        val node = activity.findViewById<TextView>(R.id.currentNode)
        waitFor { node.text.isNotEmpty() }

        assertEquals(activity.getString(R.string.rule_mode), node.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<TextCard>(R.id.login).visibility)
        assertEquals(activity.getString(R.string.click_to_login), activity.findViewById<TextView>(R.id.loginNew).text.toString())
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.status).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.selectPackage).visibility)
        assertEquals(View.GONE, activity.findViewById<TextCard>(R.id.profiles).visibility)
    }
}
