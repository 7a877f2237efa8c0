/*
 * Builds an about dialog showing the app icon, launch name and installed version name, and
 * prepares the view on Dispatchers.Default before showing it.
 */
package io.beltaro.nil

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.showAboutDialog() {
    val view = withContext(Dispatchers.Default) {
        val info = packageManager.getPackageInfo(
            packageName, 0
        )
        LayoutInflater
            .from(this@showAboutDialog)
            .inflate(R.layout.dialog_abort, rootView as ViewGroup, false)
            .also {
                it.findViewById<View>(android.R.id.icon).background = getDrawable(R.mipmap.icon)
                it.findViewById<TextView>(android.R.id.title).text = getText(R.string.launch_name)
                it.findViewById<TextView>(android.R.id.summary).text = info.versionName
            }
    }
    AlertDialog
        .Builder(this)
        .setView(view)
        .show()
}
