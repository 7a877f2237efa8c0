/*
 * Shows the app's logcat dump as selectable, scrollable text. The dump is read on the IO
 * dispatcher and then set on the main thread.
 */
package io.beltaro.nil

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import io.beltaro.nil.dump.LogcatDumper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app's log, as logcat dumps it. */
class LogsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val text = TextView(this).apply { setPadding(24, 24, 24, 24); setTextIsSelectable(true) }
        findViewById<FrameLayout>(R.id.fragment).addView(ScrollView(this).apply { addView(text) })
        // If the screen is destroyed first, the scope's cancel stops this coroutine and the text
        // is never set.
        launch { text.text = withContext(Dispatchers.IO) { LogcatDumper.dumpAll() } }
    }
}
