/*
 * Shows NetworkFragment under a toolbar. While clash runs, an indefinite snackbar says the options
 * are unavailable, and the screen recreates itself whenever clash starts or stops.
 */
package io.beltaro.nil

import android.os.Bundle

import androidx.appcompat.widget.Toolbar

import com.google.android.material.snackbar.Snackbar

import io.beltaro.nil.settings.NetworkFragment

class SettingsNetworkActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportFragmentManager.beginTransaction().replace(R.id.fragment, NetworkFragment()).commit()
        if (clashRunning) Snackbar.make(rootView, R.string.options_unavailable, Snackbar.LENGTH_INDEFINITE).show()
    }
    /**
     * Recreating runs onCreate again, so the snackbar shows or goes away to match the new running
     * state.
     */
    override suspend fun onClashStopped(reason: String?) = recreate()
    override suspend fun onClashStarted() = recreate()
}
