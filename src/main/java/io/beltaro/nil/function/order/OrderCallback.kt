/*
 * Receives the results of an OrderFunction's fetch and getToken calls.
 */
package io.beltaro.nil.function.order

import io.beltaro.nil.Plan

interface OrderCallback {
    fun onPlansGet(plans: ArrayList<Plan>)
    fun onPlansGetFailed(e: Throwable)
    fun onTokenGet(token: String, e: Throwable?)
}
