/*
 * Pairs an ApiConfig with a Retrofit instance so both travel together.
 */
package io.beltaro.nil

import retrofit2.Retrofit

data class RetrofitWrapper(val config: ApiConfig, val retrofit: Retrofit)
