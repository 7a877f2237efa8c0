/*
 * Receives the outcome of each account and package operation, either as paired success and failure
 * methods or as a nullable result beside a nullable Throwable.
 */
package io.beltaro.nil.function

import com.google.android.material.snackbar.Snackbar

import io.beltaro.nil.Pkg
import io.beltaro.nil.RegisterConfig

import java.util.ArrayList

interface FunctionCallback {
    fun onLoginFailed(e: Throwable)
    fun onLogin()
    fun onLogout()
    /**
     * Both arguments are nullable, so a null config must be handled whatever e holds.
     */
    fun onGetRegisterConfig(config: RegisterConfig?, e: Throwable?)
    fun onRegister(result: Boolean, e: Throwable?)
    /**
     * bar is the snackbar that showed the update; the callback dismisses it.
     */
    fun onPackageUpdated(pkgs: ArrayList<Pkg>, bar: Snackbar)
    fun onPackageUpdateFailed(e: Throwable)
    fun showUpdate(msg: String, downloadUrl: String)
    fun showNotice(url: String)
    fun onSendCaptchaResult(result: Boolean, e: Throwable?)
}
