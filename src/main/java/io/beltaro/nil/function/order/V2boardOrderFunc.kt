/*
 * Talks to the V2board API for the plans screen. fetch and getToken read the saved user token,
 * call the panel off the main thread and report back to the activity on the main thread. detail
 * renders a plan as HTML for display.
 */
package io.beltaro.nil.function.order

import com.orhanobut.hawk.Hawk
import io.beltaro.nil.KEY_USER
import io.beltaro.nil.Plan
import io.beltaro.nil.PlansActivity
import io.beltaro.nil.Token
import io.beltaro.nil.buildRetrofit
import io.beltaro.nil.net.ApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The V2board panel's plans, and a login token for its web pages. */
class V2boardOrderFunc(private val activity: PlansActivity) : OrderFunction {
    private val callback: OrderCallback = activity

    override fun fetch() {
        val token = Hawk.get<Token>(KEY_USER)
        // A response without data becomes an error that carries the panel's message, so
        // onPlansGetFailed receives that message.
        buildRetrofit().flatMap {
            it.retrofit.create(ApiService::class.java).plans(it.config.apiDomain + "api/v1/user/plan/fetch", token.auth_data)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { it.data ?: throw Exception(it.message) }
            .subscribe({ callback.onPlansGet(it) }, { callback.onPlansGetFailed(it) })
    }

    override fun getToken() {
        val token = Hawk.get<Token>(KEY_USER)
        // On failure, the callback receives an empty token together with the error.
        buildRetrofit().flatMap {
            it.retrofit.create(ApiService::class.java)
                .getLoginToken(it.config.apiDomain + "api/v1/passport/auth/getTempToken", token.auth_data)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { it.data ?: throw Exception(it.message) }
            .subscribe({ callback.onTokenGet(it, null) }, { callback.onTokenGet("", it) })
    }

    override fun detail(id: Int, plan: Plan): String {
        // Prices are in cents, and each non-null price becomes a list item. For example, month
        // 1000 gives 月付: ¥10.00. A null price produces no item.
        val prices = listOf(
            "月付" to plan.month_price, "季付" to plan.quarter_price, "半年付" to plan.half_year_price,
            "年付" to plan.year_price, "一次性" to plan.onetime_price
        ).filter { it.second != null }
            .joinToString("") { "<li>${it.first}: ¥${String.format("%.2f", it.second!! / 100.0)}</li>" }
        return "<div>${plan.content}</div><ul>$prices</ul>"
    }
}
