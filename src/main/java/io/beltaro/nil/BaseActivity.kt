/*
 * Gives screens a coroutine scope on the main thread and hooks for the VPN service's broadcasts.
 * Between onStart and onStop a receiver listens for the started, profile-loaded and stopped
 * actions, and it calls the matching suspend hook inside that scope. onDestroy cancels the scope,
 * which ends every coroutine a screen launched. Subclasses override the hooks, and they can hide
 * the up arrow through shouldDisplayHomeAsUpEnabled.
 */
package io.beltaro.nil

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import io.beltaro.nil.service.ClashVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Every screen: a scope on the main thread that ends with the activity, and the VPN service's
 * events while the screen is started.
 */
abstract class BaseActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    val rootView: View
        get() = findViewById(android.R.id.content)

    val clashRunning: Boolean
        get() = ClashVpnService.running

    private val events = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The hooks are suspend functions, so each broadcast runs its hook in a new coroutine
            // on the main scope; an action not listed here does nothing.
            launch {
                when (intent.action) {
                    ClashVpnService.ACTION_STARTED -> onClashStarted()
                    ClashVpnService.ACTION_PROFILE_LOADED -> onClashProfileLoaded()
                    ClashVpnService.ACTION_STOPPED -> onClashStopped(intent.getStringExtra(ClashVpnService.EXTRA_REASON))
                }
            }
        }
    }

    open suspend fun onClashStarted() {}
    open suspend fun onClashStopped(reason: String?) {}
    open suspend fun onClashProfileLoaded() {}

    open fun shouldDisplayHomeAsUpEnabled() = true

    /** The message shows on a Snackbar; a detail, when there is one, is kept as its tag. */
    fun showSnackbarException(message: String, detail: String?) {
        Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).apply { view.tag = detail }.show()
    }

    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(shouldDisplayHomeAsUpEnabled())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the toolbar's up arrow is handled here, and it closes the screen instead of
        // navigating.
        if (item.itemId != android.R.id.home) return super.onOptionsItemSelected(item)
        finish()
        return true
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter().apply {
            addAction(ClashVpnService.ACTION_STARTED)
            addAction(ClashVpnService.ACTION_PROFILE_LOADED)
            addAction(ClashVpnService.ACTION_STOPPED)
        }
        // Context.RECEIVER_NOT_EXPORTED exists from API 33 on; with it, only this app can deliver
        // the three actions, which the service sends with its own package set.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(events, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(events, filter)
    }

    override fun onStop() {
        // Unregistering here pairs with the registration in onStart, so a stopped screen runs no
        // hooks and a restarted one does not register twice.
        unregisterReceiver(events)
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine still running from launch, such as a pending hook or a load, so
        // none of them touches a destroyed screen.
        cancel()
    }
}
