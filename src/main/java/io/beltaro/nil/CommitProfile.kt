/*
 * Updates and commits a profile, awaiting the commit, then activates it only at index 0.
 */
package io.beltaro.nil

import io.beltaro.nil.remote.ProfileClient
import io.beltaro.nil.service.model.Profile

suspend fun ProfileClient.commitProfile(profile: Profile, index: Int) {
    val id = profile.id
    update(id, profile)
    commitAsync(id).await()
    if (index == 0) setActive(id)
}
