/*
 * Handles the update-profile broadcast by downloading that profile again in the background.
 */
package io.beltaro.nil.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.beltaro.nil.remote.withProfile
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** Commits (downloads again) the profile whose id the intent names. */
class ProfileReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_UPDATE) return
        // A missing extra gives -1, which matches no row, so commitAsync fails and the error is
        // only printed.
        val id = intent.getLongExtra(EXTRA_ID, -1)
        // goAsync keeps the broadcast alive after onReceive returns; the finally block ends it
        // whether the download succeeds or fails.
        val pending = goAsync()
        @Suppress("OPT_IN_USAGE")
        GlobalScope.launch {
            try {
                withProfile { commitAsync(id) }.await()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_UPDATE = "io.beltaro.nil.action.UPDATE_PROFILE"
        const val EXTRA_ID = "id"

        fun buildUpdateIntentForId(id: Long) = Intent(ACTION_UPDATE).putExtra(EXTRA_ID, id)
    }
}
