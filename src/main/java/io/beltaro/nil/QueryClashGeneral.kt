/*
 * Suspending wrapper that returns whatever ClashClient.queryGeneral gives, so it must be called
 * from a coroutine.
 */
package io.beltaro.nil

import io.beltaro.nil.remote.ClashClient

suspend fun queryClashGeneral(client: ClashClient) = client.queryGeneral()
