/*
 * Reconciles stored profiles with the given packages, then dismisses the snackbar and refreshes
 * the clash status.
 */
package io.beltaro.nil

import com.google.android.material.snackbar.Snackbar
import io.beltaro.nil.remote.withProfile
import io.beltaro.nil.service.model.Profile

internal suspend fun MainActivity.updatePackages(pkgs: ArrayList<Pkg>, bar: Snackbar) {
    val profiles = withProfile { queryAll() }
    // With no stored profiles, every package is downloaded by its list index instead of being
    // reconciled.
    if (profiles.isEmpty()) {
        bar.setText(getString(R.string.downloadingProfile))
        pkgs.forEachIndexed { index, pkg ->
            downloadProfile(pkg, index)
        }
        bar.dismiss()
        updateClashStatus()
        return
    }
    profiles.forEach { profile ->
        pkgs.find { it.id == profile.id.toInt() }?.let { pkg ->
            if (function.buildSubscribeUrl(pkg) != profile.uri.toString()) {
                withProfile { updateSubscribeUrl(this@updatePackages, pkg, profile) }
            }
        }
    }
    diffPackage(profiles, pkgs, profiles.size)
    bar.dismiss()
    updateClashStatus()
}
