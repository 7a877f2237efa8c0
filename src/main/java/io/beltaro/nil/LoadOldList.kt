/*
 * Returns the client's full profile list from queryAll, unchanged.
 */
package io.beltaro.nil

import io.beltaro.nil.remote.ProfileClient

internal suspend fun ProfileClient.loadOldList() = queryAll()
