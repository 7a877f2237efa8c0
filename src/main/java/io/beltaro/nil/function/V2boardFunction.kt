/*
 * Implements account and subscription calls against a panel HTTP API, reporting every outcome
 * through the FunctionCallback. Each network method gets a Retrofit instance and config from
 * buildRetrofit and appends a fixed path to config.apiDomain. It runs the request on the IO
 * scheduler and handles the result on the main thread. A null data field is turned into an error
 * in a map step, and HTTP error bodies are parsed with Gson for a message. Login stores the
 * returned data under KEY_USER, which updatePackages reads, and updatePackages stores its package
 * list under KEY_PACKAGE for onPackageSelect and getPackageDetail.
 */
package io.beltaro.nil.function

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.hawk.Hawk
import io.beltaro.nil.BaseResponse
import io.beltaro.nil.KEY_NOTICE_VERSION
import io.beltaro.nil.KEY_PACKAGE
import io.beltaro.nil.KEY_USER
import io.beltaro.nil.R
import io.beltaro.nil.ResponseError
import io.beltaro.nil.Token
import io.beltaro.nil.buildRetrofit
import io.beltaro.nil.currentLoadedConfig
import io.beltaro.nil.net.ApiService
import io.beltaro.nil.Pkg
import io.beltaro.nil.service.model.Profile
import io.beltaro.nil.toTrafficString
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.adapter.rxjava2.HttpException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * The context supplies string resources and hosts the logout dialog; the callback receives the
 * result of every operation, success or failure.
 */
class V2boardFunction(val context: Context, val callback: FunctionCallback) :
    Function {
    override fun registerConfig() {
        buildRetrofit().flatMap {
            it.retrofit.create(ApiService::class.java)
                .registerConfig(it.config.apiDomain + "api/v1/passport/comm/config")
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map {
                // A response without data is rethrown with the server's msg, so it reaches the
                // error branch instead of handing null to onGetRegisterConfig.
                if (it.data == null) throw Exception(it.msg)
                it.data
            }
            .subscribe({
                callback.onGetRegisterConfig(it, null)
            }, {
                // HTTP errors carry a JSON body; the generic validation message is replaced by the
                // localized invalidUsername text, and an unreadable or unparsable body falls back
                // to a message like "HTTP 422".
                if (it is HttpException) {
                    val errorBody = it.response()?.errorBody()
                    if (errorBody != null) {
                        try {
                            // The OkHttp response body can be consumed only once, so it is read
                            // into a string here before parsing.
                            val json: String = errorBody.string()
                            val gson = Gson()
                            val response =
                                gson.fromJson<BaseResponse<Any>>(
                                    json,
                                    object : TypeToken<BaseResponse<Any>>() {}.type
                                )
                            callback.onGetRegisterConfig(
                                null, Exception(
                                    if (response.message.equals("The given data was invalid.")) context.getString(
                                        R.string.invalidUsername
                                    ) else response.message
                                )
                            )
                        } catch (e: Exception) {
                            callback.onGetRegisterConfig(null, Exception("HTTP ${it.code()}"))
                        }
                    }
                } else {
                    callback.onGetRegisterConfig(null, it)
                }

                // The stack trace is printed after the callback on each error path.
                it.printStackTrace()
            })
    }

    override fun sendCaptcha(email: String) {
        buildRetrofit().flatMap {
            it.retrofit.create(ApiService::class.java)
                .sendCaptcha(
                    it.config.apiDomain + "api/v1/passport/comm/sendEmailVerify",
                    email
                )
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map {
                if (it.data == null) throw Exception(it.msg)
                it.data
            }
            .subscribe({
                // The map step has already rejected null data, so the false fallback only guards
                // the nullable type.
                callback.onSendCaptchaResult(it ?: false, null)
            }, {
                if (it is HttpException) {
                    val errorBody = it.response()?.errorBody()
                    if (errorBody != null) {
                        try {
                            val json: String = errorBody.string()
                            val gson = Gson()
                            val response =
                                gson.fromJson<BaseResponse<Any>>(
                                    json,
                                    object : TypeToken<BaseResponse<Any>>() {}.type
                                )
                            callback.onSendCaptchaResult(
                                false, Exception(
                                    if (response.message.equals("The given data was invalid.")) context.getString(
                                        R.string.invalidUsername
                                    ) else response.message
                                )
                            )
                        } catch (e: Exception) {
                            callback.onSendCaptchaResult(false, Exception("HTTP ${it.code()}"))
                        }
                    }
                } else {
                    callback.onSendCaptchaResult(false, it)
                }

                it.printStackTrace()
            })
    }

    override fun register(email: String, password: String, inviteCode: String, captcha: String) {
        buildRetrofit()
            .flatMap {
                it.retrofit.create(ApiService::class.java)
                    .register(
                        it.config.apiDomain + "api/v1/passport/auth/register",
                        email, password, inviteCode, captcha
                    )

            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map {
                if (it.data == null) throw Exception(it.msg)
                it.data
            }
            .subscribe({
                // Success is reported as true whatever the returned data contains; only a null
                // data field counts as failure.
                callback.onRegister(true, null)
            }, {
                if (it is HttpException) {
                    val errorBody = it.response()?.errorBody()
                    if (errorBody != null) {
                        try {
                            val json: String = errorBody.string()
                            val gson = Gson()
                            // ResponseError is used here instead of BaseResponse because
                            // registration errors carry per-field lists in errors.
                            val response = gson.fromJson(json, ResponseError::class.java)

                            callback.onRegister(false, Exception(
                                if (response.message.equals("The given data was invalid.")) {
                                    if (response.errors != null) {
                                        if (response.errors!!.email.isNotEmpty())
                                            response.errors!!.email[0]
                                        else {
                                            if (response.errors!!.password.isNotEmpty())
                                                response.errors!!.password[0]
                                            else response.message
                                        }
                                    } else "The given data was invalid."
                                } else response.message
                            ))
                        } catch (e: Exception) {
                            callback.onRegister(false, Exception("HTTP ${it.code()}"))
                        }
                    }
                } else {
                    callback.onRegister(false, it)
                }

                it.printStackTrace()
            })
    }

    override fun buildSubscribeUrl(pkg: Pkg): String {
        // The URL comes straight from the stored package; the !! throws if the server gave no
        // subscribe_url.
        return pkg.subscribeUrl!!
    }

    override fun updatePackages(dialog: Snackbar) {
        // The auth token stored by login is read before the request, so this needs a prior
        // successful login.
        val token = Hawk.get<Token>(KEY_USER)

        // The snackbar stays visible during the request; the error branch dismisses it, and on
        // success it is handed to onPackageUpdated.
        dialog.show()
        buildRetrofit()
            .flatMap {
                it.retrofit.create(ApiService::class.java)
                    .plan(
                        it.config.apiDomain + "api/v1/user/getSubscribe",
                        token.auth_data
                    )
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map {
                // Runs on every response, before the data check, so the update prompt appears even
                // when the plan request returns no data. It fires when the loaded config's
                // lastVersionCode is above the fixed 10501.
                if (10501 < currentLoadedConfig!!.lastVersionCode) {
                    callback.showUpdate(
                        currentLoadedConfig!!.changeLog,
                        currentLoadedConfig!!.apkDownloadUrl
                    )
                }

                // The notice is shown once per noticeVersion. With nothing stored the default is
                // 0, so a config noticeVersion of 3 shows it and stores 3, and later refreshes
                // with 3 skip it.
                if (Hawk.get(KEY_NOTICE_VERSION, 0) < currentLoadedConfig!!.noticeVersion) {
                    callback.showNotice(currentLoadedConfig!!.noticeDomain + currentLoadedConfig!!.noticeFile)
                    Hawk.put(
                        KEY_NOTICE_VERSION, currentLoadedConfig!!.noticeVersion
                    )
                }

                if (it.data == null) throw Exception(it.msg)
                val pkgs = arrayListOf<Pkg>()

                // At most one package is built, from data.plan; a null plan leaves the list empty,
                // which the check below turns into ExpireException.
                it.data?.let { data ->
                    data.plan?.let { plan ->

                        // No active packages
                        if (plan.onetime_price == null && data.expired_at < System.currentTimeMillis() / 1000) {
                            throw ExpireException(context.getString(R.string.noPackage))
                        }

                        val pkg = Pkg()
                        pkg.id = plan.id
                        pkg.name = plan.name

                        // expired_at is in seconds and Date needs milliseconds, hence the
                        // multiplication. The current date built for one-time plans is never
                        // formatted, since those plans get a fixed label below.
                        val date: Date = if (plan.onetime_price == null) Date(data.expired_at * 1000) else Date()
                        val format = SimpleDateFormat("yyyy-MM-dd")

                        pkg.nextDueDate = if (plan.onetime_price == null) format.format(date) else "永久"

                        pkg.traffic = data.transfer_enable
                        // Usage adds the upload and download counters.
                        pkg.usage = data.u + data.d
                        pkg.subscribeUrl = data.subscribe_url

                        pkgs.add(pkg)
                    }
                }

                if (pkgs.isEmpty()) {
                    // An empty list raises the same ExpireException as an expired plan, so the
                    // caller sees no package in both cases.
                    throw ExpireException(context.getString(R.string.noPackage))
                }
                pkgs
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                // The list is cached so onPackageSelect and getPackageDetail can look it up by
                // profile id without a network call.
                Hawk.put(KEY_PACKAGE, it)
                callback.onPackageUpdated(it, dialog)

            }, {
                if (it is HttpException) {
                    val errorBody = it.response()?.errorBody()
                    if (errorBody != null) {
                        try {
                            val json = errorBody.string()
                            val gson = Gson()
                            val response =
                                gson.fromJson<BaseResponse<Any>>(
                                    json,
                                    object : TypeToken<BaseResponse<Any>>() {}.type
                                )
                            callback.onPackageUpdateFailed(
                                Exception(
                                    if (response.message == "The given data was invalid.") context.getString(
                                        R.string.invalidUsername
                                    ) else response.message
                                )
                            )
                        } catch (e: Exception) {
                            callback.onPackageUpdateFailed(Exception("HTTP ${it.code()}"))
                        }
                    }
                } else {
                    callback.onPackageUpdateFailed(it)
                }
                it.printStackTrace()
                // The snackbar is dismissed after the failure callback on every error path.
                dialog.dismiss()
            })
    }

    /**
     * A distinct type lets callers tell a missing or expired plan apart from network errors,
     * though both reach onPackageUpdateFailed.
     */
    open class ExpireException(msg: String) : Exception(msg)

    override fun getUser(): Token? {
        return Hawk.get(KEY_USER, null)
    }

    override fun isLoggedIn(): Boolean {
        return Hawk.contains(KEY_USER)
    }

    override fun login(email: String, password: String) {
        buildRetrofit().flatMap {
            it.retrofit.create(ApiService::class.java).login(
                it.config.apiDomain + "api/v1/passport/auth/login", email, password
            )
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map {
                // Unlike the other methods, the error text here is taken from message, not msg.
                if (it.data == null) throw Exception(it.message)
                it.data
            }
            .subscribe({
                // The stored value is what getUser returns and what isLoggedIn checks for.
                Hawk.put(KEY_USER, it)
                callback.onLogin()
            }, {
                if (it is HttpException) {
                    val errorBody = it.response()?.errorBody()
                    if (errorBody != null) {
                        try {
                            val json: String = errorBody.string()
                            val gson = Gson()
                            val response =
                                gson.fromJson<BaseResponse<Any>>(
                                    json,
                                    object : TypeToken<BaseResponse<Any>>() {}.type
                                )

                            callback.onLoginFailed(
                                Exception(
                                    if (response.message.equals("The given data was invalid.")) context.getString(
                                        R.string.invalidUsername
                                    ) else response.message
                                )
                            )
                        } catch (e: Exception) {
                            callback.onLoginFailed(Exception("HTTP ${it.code()}"))
                        }
                    }
                } else {
                    callback.onLoginFailed(it)
                }
                it.printStackTrace()
                // Any login failure removes the stored user, so isLoggedIn returns false
                // afterwards even if an earlier login had succeeded.
                Hawk.delete(KEY_USER)
            })
    }

    override fun logout() {
        // The stored user is removed only when the positive button is pressed; cancelling just
        // closes the dialog.
        val dialog = MaterialDialog(context).apply {
            title(R.string.logout)
            message(R.string.logout_confirm)
            positiveButton(R.string.confirm, click = {
                Hawk.delete(KEY_USER)
                callback.onLogout()
                it.dismiss()
            })

            negativeButton(R.string.cancel, click = {
                it.dismiss()
            })
        }
        dialog.show()
    }

    override fun onPackageSelect(active: Profile): PackageWrapper {
        val pkgs: ArrayList<Pkg> = Hawk.get(KEY_PACKAGE, arrayListOf<Pkg>())
        // Package ids are converted to Long to match the profile id. No cached list or no match
        // leaves the wrapper with its defaults.
        val pkg = pkgs.firstOrNull { it.id.toLong() == active.id }

        val result = PackageWrapper()

        pkg?.let {
            // The summary joins the localized due label and date with the remaining traffic, for
            // example "<due>: 2030-01-01 <remaining> 6 GB" when the traffic helper formats the
            // difference that way.
            val due = "${context.getString(R.string.due)}: ${pkg.nextDueDate!!}"
            // Remaining traffic is the quota minus combined usage.
            val traffic: String = (pkg.traffic - pkg.usage).toTrafficString()

            result.summary =
                "$due ${context.getString(R.string.remaining)} $traffic"
             // Unlike getPackageDetail, this also fills dueDate and trafficLeft separately for
             // callers that need the parts.
             result.dueDate = pkg.nextDueDate!!
              result.trafficLeft = traffic
        }
        return result
    }

    /**
     * The subscriptions are never stored, so there is nothing to release here.
     */
    override fun onDestroy() {

    }

    companion object {
        /**
         * Works without an instance, so callers holding only a Context can read the cached
         * package. It fills only summary, leaving dueDate and trafficLeft at their defaults.
         */
        fun getPackageDetail(context: Context, active: Profile): PackageWrapper {
            // Like onPackageSelect, nothing cached means an empty list and the wrapper's defaults.
            val pkgs: ArrayList<Pkg> = Hawk.get(KEY_PACKAGE, arrayListOf<Pkg>())
            val pkg = pkgs.firstOrNull { it.id.toLong() == active.id }

            val result = PackageWrapper()

            pkg?.let {
                val due = "${context.getString(R.string.due)}: ${pkg.nextDueDate!!}"
                val traffic: String = (pkg.traffic - pkg.usage).toTrafficString()
                result.summary = "$due ${context.getString(R.string.remaining)} $traffic"
            }
            return result
        }
    }
}
