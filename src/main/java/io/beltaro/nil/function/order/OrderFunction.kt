/*
 * Fetches plans, requests a login token, and renders a plan's detail as HTML.
 */
package io.beltaro.nil.function.order

import io.beltaro.nil.Plan

interface OrderFunction {
    fun fetch()
    fun getToken()
    fun detail(id: Int, plan: Plan): String
}
