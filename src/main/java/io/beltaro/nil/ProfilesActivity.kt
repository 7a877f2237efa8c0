/*
 * Lists every stored profile. Each row shows the name, a check mark when the profile is active,
 * the package summary and an expiry tag. Tapping a row makes that profile the active one and
 * closes the screen. Profiles are read off the main thread, and then the list is built on it.
 */
package io.beltaro.nil

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.appcompat.widget.Toolbar
import io.beltaro.nil.design.view.CommonUiLayout
import io.beltaro.nil.function.V2boardFunction
import io.beltaro.nil.function.WhmcsFunction
import io.beltaro.nil.remote.withProfile
import kotlinx.coroutines.launch

/** The stored profiles with their package details; a tap makes one the active profile. */
class ProfilesActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        launch {
            val profiles = withProfile { queryAll() }
            val list = CommonUiLayout(this@ProfilesActivity)
            list.build {
                // The build flag chooses which panel's helper supplies the package summary.
                profiles.forEach { profile ->
                    val detail = if (BuildConfig.whmcs) WhmcsFunction.getPackageDetail(this@ProfilesActivity, profile)
                    else V2boardFunction.getPackageDetail(this@ProfilesActivity, profile)
                    val name = (if (profile.isActive) "✓ " else "") + profile.name
                    option(name + "\n" + detail.summary + if (profile.pkgExpired) " (已过期)" else "") {
                        // setActive clears the flag on every other row, so only one profile stays
                        // active; the screen closes only after the write has finished.
                        onClick { this@ProfilesActivity.launch { withProfile { setActive(profile.id) }; finish() } }
                    }
                }
            }
            findViewById<FrameLayout>(R.id.fragment).addView(ScrollView(this@ProfilesActivity).apply { addView(list) })
        }
    }
}
