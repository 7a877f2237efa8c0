/*
 * Mutable BaseReq data holder where id defaults to -1 and every price defaults to null, so a
 * missing price stays distinct from zero.
 */
package io.beltaro.nil

data class Plan(
    var id: Int = -1,
    var name: String = "",
    var content: String = "",
    var month_price: Int? = null,
    var quarter_price: Int? = null,
    var half_year_price: Int? = null,
    var year_price: Int? = null,
    var onetime_price: Int? = null
) : BaseReq()
