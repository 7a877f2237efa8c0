/*
 * Turns byte counts into short readable traffic labels and builds the Retrofit clients the app
 * talks to its backend with. Building a client takes two stages. getApiRetrofit fetches an
 * ApiConfig from BuildConfig.CONFIG_URL, and buildRetrofit caches it in currentLoadedConfig.
 * buildRetrofit then uses the config's apiDomain as the base URL of a second Retrofit, whose Gson
 * also knows how to deserialize RegisterConfig.
 */
package io.beltaro.nil

import android.content.Context
import android.widget.Toast
import com.google.gson.GsonBuilder
import io.beltaro.nil.net.ApiService
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

const val KEY_MODE = "mode"
const val KEY_USER = "user"
const val KEY_PACKAGE = "packages"
const val KEY_NOTICE_VERSION = "notice_version"
const val KEY_USER_NAME = "user_name"
const val KEY_USER_TOKEN = "user_token"

const val threshold = 1024
const val divisor = 1024F

/**
 * cut the number down to at most four characters, dropping a trailing dot
 */
private fun Float.toShortString():String{
    val str = this.toString()
    if (str.length <= 4) return str
    return str.substring(0,4).removeSuffix(".")
}

/**
 * Negative values get a fixed message. Otherwise the count is divided by 1024 until it drops below
 * 1024, and the first unit that fits is used. For example, 5000000 bytes gives 4882.8125 KB, then
 * about 4.768 MB, shown as "4.76 MB". Anything at 1024 PB or more becomes "∞".
 */
fun Long.toTrafficString():String{
    if (this < 0) {
        return "流量用尽"
    }
    if ((this) < threshold){
        return "$this B"
    }
    val kb = (this) / divisor
    if (kb < threshold) return "${kb.toShortString()} KB"
    val mb = kb / divisor
    if (mb < threshold) return "${mb.toShortString()} MB"
    val gb = mb / divisor
    if (gb < threshold) return "${gb.toShortString()} GB"
    val tb = gb / divisor
    if (tb < threshold) return  "${tb.toShortString()} TB"
    val pb = tb / divisor
    return if (pb < threshold) "${pb.toShortString()} PB" else "∞"
}

/**
 * Set only after a config fetch succeeds, so later calls to buildRetrofit reuse it and skip the
 * network request.
 */
var currentLoadedConfig:ApiConfig? = null

/**
 * Emits the cached config if there is one, otherwise the fetched one. Either way the config is
 * wrapped with a Retrofit aimed at its apiDomain, and a failed fetch surfaces as an error on the
 * returned Observable.
 */
fun buildRetrofit():Observable<RetrofitWrapper> {
    return (
            currentLoadedConfig?.run {
                Observable.just(this)
            } ?: getApiRetrofit().create(ApiService::class.java).getApiConfig(BuildConfig.CONFIG_URL).map {
                currentLoadedConfig = it
                it
            }
        ).map {
            val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder()
                    .registerTypeAdapter(RegisterConfig::class.java,RegisterDeserilizer())
                    .setLenient().create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(it.apiDomain)
                .build()
            RetrofitWrapper(it, retrofit)
        }
}

fun getApiRetrofit(): Retrofit {
    return Retrofit.Builder()
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .baseUrl("https://app.example/")
        .build()
}

fun Context.toast(msg:String){
    Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
}
