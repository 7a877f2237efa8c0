/*
 * Points a stored profile at a new subscribe URL built for newPkg, saves it, then broadcasts an
 * update request for that profile id. Any exception shows a download-failure snackbar.
 */
package io.beltaro.nil

import android.net.Uri
import io.beltaro.nil.remote.ProfileClient
import io.beltaro.nil.remote.withProfile
import io.beltaro.nil.service.ProfileReceiver
import io.beltaro.nil.service.model.Profile
import io.beltaro.nil.service.util.sendBroadcastSelf

internal suspend fun ProfileClient.updateSubscribeUrl(
    activity: MainActivity,
    newPkg: Pkg,
    profile: Profile
) {
    // The !! throws if the id no longer exists, and this happens outside the try.
    val old = queryById(profile.id)!!
    val new = old.copy(uri = Uri.parse(activity.function.buildSubscribeUrl(newPkg)))
    try {
        withProfile {
            update(old.id, new)
            activity.sendBroadcastSelf(ProfileReceiver.buildUpdateIntentForId(old.id))
        }
    } catch (e: Exception) {
        activity.showSnackbarException(activity.getString(R.string.download_failure), e.message)
    }
}
