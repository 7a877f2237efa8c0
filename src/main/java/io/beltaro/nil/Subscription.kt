/*
 * Subscription record with transfer limit, expiry, subscribe URL and a nullable plan whose id
 * defaults to -1.
 */
package io.beltaro.nil

data class Subscription(
    var u: Long = 0,
    var d: Long = 0,
    var transfer_enable: Long = 0,
    var expired_at: Long = 0,
    var plan: Plan?,
    var subscribe_url: String = ""
)
{
    data class Plan(
        var id: Int = -1,
        var name: String = "",
        var onetime_price: Int? = null
    )
}
