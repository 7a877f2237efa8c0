/*
 * Talks to a remote API through buildRetrofit and keeps its state in Hawk storage. The methods
 * share that state through two keys. login saves the returned Token under KEY_USER. updatePackages
 * reads that token to fetch the user's packages and caches the list under KEY_PACKAGE.
 * onPackageSelect and getPackageDetail then build display text from that cache. Outcomes go back
 * to the caller only through FunctionCallback, on the main thread.
 */
package io.beltaro.nil.function

import android.annotation.SuppressLint
import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.orhanobut.hawk.Hawk
import io.beltaro.nil.BaseResponse
import io.beltaro.nil.KEY_NOTICE_VERSION
import io.beltaro.nil.KEY_PACKAGE
import io.beltaro.nil.KEY_USER
import io.beltaro.nil.Pkg
import io.beltaro.nil.R
import io.beltaro.nil.Token
import io.beltaro.nil.buildRetrofit
import io.beltaro.nil.currentLoadedConfig
import io.beltaro.nil.net.ApiService
import io.beltaro.nil.service.model.Profile
import io.beltaro.nil.toTrafficString
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class WhmcsFunction(val context: Context, val callback: FunctionCallback) : Function {

    @SuppressLint("CheckResult")
    override fun updatePackages(dialog: Snackbar) {
        // The token is read when the method is called, but auth_data is read only inside flatMap,
        // so this expects a token saved by an earlier login.
        val user = Hawk.get<Token>(KEY_USER)
        dialog.show()
        buildRetrofit().flatMap {
            it.retrofit.create(ApiService::class.java).packages("${it.config.apiDomain}Api/v2/fetch", user.auth_data)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { resp: BaseResponse<ArrayList<Pkg>> ->
                // 10501 is the version code of this build
                if (10501 < currentLoadedConfig!!.lastVersionCode) {
                    // The update and notice checks run inside map, so they fire on every response
                    // that arrives, before resp.success is checked.
                    callback.showUpdate(currentLoadedConfig!!.changeLog, currentLoadedConfig!!.apkDownloadUrl)
                }
                // Each notice is shown once per noticeVersion. For example, with 3 stored and 4
                // configured, the notice is shown and 4 is stored, so the next call finds 4 < 4
                // false.
                val notice_version = Hawk.get(KEY_NOTICE_VERSION, 0)
                if (notice_version < currentLoadedConfig!!.noticeVersion) {
                    val notice = "${currentLoadedConfig!!.noticeDomain}${currentLoadedConfig!!.noticeFile}"
                    callback.showNotice(notice)
                    Hawk.put(KEY_NOTICE_VERSION, currentLoadedConfig!!.noticeVersion)
                }
                // Exceptions thrown in map reach the error consumer below, so server failures and
                // empty package lists take the same path as network errors.
                if (!resp.success) throw Exception(resp.msg)
                if (resp.data == null || resp.data!!.isEmpty()) throw Exception("无法获取到你的套餐, 如你已购买请前往官网通过工单联系我们.")
                resp.data
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The cached list feeds onPackageSelect and getPackageDetail. The success path
                // leaves the snackbar open and passes it on, while the error path dismisses it
                // here.
                Hawk.put(KEY_PACKAGE, it)
                callback.onPackageUpdated(it!!, dialog)
            }, {
                it.printStackTrace()
                callback.onPackageUpdateFailed(it)
                dialog.dismiss()
            })
    }

    @SuppressLint("CheckResult")
    override fun login(email: String, password: String) {
        buildRetrofit().flatMap {
            it.retrofit.create(ApiService::class.java).login("${it.config.apiDomain}Api/v2/login", email, password)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { resp: BaseResponse<Token> ->
                if (!resp.success) throw Exception(resp.msg)
                if (resp.data == null) throw Exception("无法获取登录Token.")
                resp.data
            }
            .subscribe({
                // A token is stored only when the response succeeds and carries data, and that
                // presence alone is what isLoggedIn checks.
                Hawk.put(KEY_USER, it)
                callback.onLogin()
            }, {
                it.printStackTrace()
                callback.onLoginFailed(it)
                // A failed login also clears any earlier token, so isLoggedIn returns false
                // afterwards.
                Hawk.delete(KEY_USER)
            })
    }

    override fun logout() {
        // The token is removed only when the positive button is pressed, and cancelling leaves the
        // session untouched.
        MaterialDialog(context).show {
            title(R.string.logout)
            message(R.string.logout_confirm)
            positiveButton(R.string.confirm) {
                Hawk.delete(KEY_USER)
                callback.onLogout()
                it.dismiss()
            }
            negativeButton(R.string.cancel) {
                it.dismiss()
            }
        }
    }

    override fun isLoggedIn(): Boolean {
        return Hawk.contains(KEY_USER)
    }

    override fun getUser(): Token? {
        return Hawk.get(KEY_USER, null)
    }

    override fun register(email: String, password: String, inviteCode: String, captcha: String) {
        TODO("Not yet implemented")
    }

    override fun sendCaptcha(email: String) {
        TODO("Not yet implemented")
    }

    override fun registerConfig() {
        TODO("Not yet implemented")
    }

    override fun buildSubscribeUrl(pkg: Pkg): String {
        // The parts are joined as domain + defaultSubscribe + "/" + id + "/" + token. For example,
        // "D", "S", id 7 and token "t" give "DS/7/t", so any separator between domain and path
        // must already be in the configured values.
        return "${currentLoadedConfig!!.subscribeDomain}${currentLoadedConfig!!.defaultSubscribe}/${pkg.id}/${pkg.token}"
    }

    override fun onPackageSelect(active: Profile): PackageWrapper {
        val pkg = Hawk.get<ArrayList<Pkg>>(KEY_PACKAGE, ArrayList())
        val wrapper = PackageWrapper()
        // The first cached package whose id, converted to Long, equals the profile id is used.
        // When nothing matches, or nothing is cached, the wrapper keeps its defaults.
        pkg.filter { it.id.toLong() == active.id }.getOrNull(0)?.let {
            val due = "${context.getString(R.string.due)}: ${it.nextDueDate}"
            // Remaining traffic is traffic minus usage, so traffic 100 and usage 30 give 70,
            // formatted by toTrafficString.
            val trafficLeft = (it.traffic - it.usage).toTrafficString()
            wrapper.summary = "$due ${context.getString(R.string.remaining)} $trafficLeft"
            wrapper.dueDate = it.nextDueDate
            wrapper.trafficLeft = trafficLeft
        }
        return wrapper
    }

    override fun onDestroy() {
    }

    companion object {
        /**
         * Needs no instance, and unlike onPackageSelect it fills only summary, leaving dueDate and
         * trafficLeft at their defaults.
         */
        fun getPackageDetail(context: Context, active: Profile): PackageWrapper {
            // Like onPackageSelect, nothing cached means an empty list and the wrapper's defaults.
            val pkg = Hawk.get<ArrayList<Pkg>>(KEY_PACKAGE, ArrayList())
            val wrapper = PackageWrapper()
            pkg.filter { it.id.toLong() == active.id }.getOrNull(0)?.let {
                wrapper.summary =
                    "${context.getString(R.string.due)}: ${it.nextDueDate} ${context.getString(R.string.remaining)} ${(
                        it.traffic - it.usage
                    ).toTrafficString()}"
            }
            return wrapper
        }
    }
}
