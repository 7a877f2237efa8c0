/*
 * Shows the settings menu; its single row, network, opens SettingsNetworkActivity.
 */
package io.beltaro.nil

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import io.beltaro.nil.common.utils.getIntent
import io.beltaro.nil.design.view.CommonUiLayout

class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The options list goes straight into the fragment container, with no scrolling view
        // around it.
        findViewById<FrameLayout>(R.id.fragment).addView(CommonUiLayout(this).apply {
            build {
                option("网络", icon = getDrawable(R.drawable.ic_settings)) {
                    onClick { startActivity(getIntent<SettingsNetworkActivity>()) }
                }
            }
        })
    }
}
