/*
 * Mutable BaseReq data holder whose fields all have defaults (id -1, empty strings, zero counts),
 * so it can be built with no arguments.
 */
package io.beltaro.nil

data class Pkg(
    var id: Int = -1,
    var token: String = "",
    var name: String = "",
    var usage: Long = 0,
    var traffic: Long = 0,
    var nextDueDate: String = "",
    var subscribeUrl: String = ""
) : BaseReq()
