/*
 * Declares Retrofit endpoints that each return an RxJava Observable, with the request URL passed
 * in at call time through @Url rather than a fixed path. Results come wrapped in BaseResponse,
 * except getApiConfig, which yields ApiConfig directly. POST methods send form-encoded fields,
 * while the authenticated GET calls send the token as the auth_data query parameter.
 */
package io.beltaro.nil.net

import io.beltaro.nil.ApiConfig
import io.beltaro.nil.BaseResponse
import io.beltaro.nil.Pkg
import io.beltaro.nil.Plan
import io.beltaro.nil.RegisterConfig
import io.beltaro.nil.Subscription
import io.beltaro.nil.Token
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {
    // 获取Api配置
    @GET
    fun getApiConfig(@Url url: String): Observable<ApiConfig>

    // 注册
    @FormUrlEncoded
    @POST
    fun register(@Url url: String, @Field("email") email: String,
                 @Field("password") password: String,
                 @Field("invite_code") inviteCode: String,
                 @Field("email_code") captcha: String
    ): Observable<BaseResponse<Boolean>>

    // 登录
    @FormUrlEncoded
    @POST
    fun login(@Url url: String, @Field("email") email: String, @Field("password") password: String): Observable<BaseResponse<Token>>

    /**
     * Posts an existing token as a form field and gets a string payload back.
     */
    @FormUrlEncoded
    @POST
    fun getLoginToken(@Url url: String, @Field("token") token: String): Observable<BaseResponse<String>>

    // 获取注册配置
    @GET
    fun registerConfig(@Url url: String): Observable<BaseResponse<RegisterConfig>>

    // 发送注册邮件
    @FormUrlEncoded
    @POST
    fun sendCaptcha(@Url url: String, @Field("email") email: String): Observable<BaseResponse<Boolean>>

    /**
     * The token travels as the auth_data query parameter because this is a GET with no form body.
     */
    @GET
    fun plans(@Url url: String, @Query("auth_data") token: String): Observable<BaseResponse<ArrayList<Plan>>>

    /**
     * Unlike plans, the token is sent as a POST form field named token.
     */
    @FormUrlEncoded
    @POST
    fun packages(@Url url: String, @Field("token") token: String): Observable<BaseResponse<ArrayList<Pkg>>>

    /**
     * Uses the same auth_data query as plans but yields a single Subscription instead of a list.
     */
    @GET
    fun plan(@Url url: String, @Query("auth_data") token: String): Observable<BaseResponse<Subscription>>
}
