/*
 * Wraps a nullable payload with a success flag, false by default, and two message texts.
 */
package io.beltaro.nil

data class BaseResponse<T>(
    var success: Boolean = false,
    var msg: String = "Unknown Error",
    var message: String = "Unknown Error",
    var data: T?
)
