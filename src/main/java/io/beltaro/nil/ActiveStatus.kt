/*
 * Suspending extension that asks the profile client for its active profile, or null.
 */
package io.beltaro.nil

import io.beltaro.nil.remote.ProfileClient
import io.beltaro.nil.service.model.Profile

suspend fun ProfileClient.activeStatus(): Profile? {
    return queryActive()
}
