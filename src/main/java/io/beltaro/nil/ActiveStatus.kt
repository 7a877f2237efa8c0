package io.beltaro.nil

import io.beltaro.nil.remote.ProfileClient

/**
 * Returns whatever queryActive yields, so callers must handle null.
 */
suspend fun ProfileClient.activeStatus(): String? {
    return queryActive()
}
