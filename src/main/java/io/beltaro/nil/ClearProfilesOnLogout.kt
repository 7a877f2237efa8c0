/*
 * Deletes every profile returned by queryAll, one id at a time.
 */
package io.beltaro.nil

import io.beltaro.nil.remote.ProfileClient

internal suspend fun ProfileClient.clearProfilesOnLogout() {
    queryAll().forEach { delete(it.id) }
}
