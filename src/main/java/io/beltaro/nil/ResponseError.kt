/*
 * Error response body: a message plus lists of email and password errors.
 */
package io.beltaro.nil

data class ResponseError(
    val message: String = "",
    var errors: Error?
)
{
    data class Error(
        var email: Array<String> = emptyArray(),
        var password: Array<String> = emptyArray()
    )

}
