package io.beltaro.nil

import io.beltaro.nil.remote.ProfileClient

/**
 * Shorthand for queryActive(); being private, it is visible only in this file.
 */
private suspend fun ProfileClient.activeStatus() = queryActive()
