/*
 * Declares the app's account and package operations: login, registration with an e-mail captcha,
 * logout, package updates, subscribe URL building and package selection. The callback interface in
 * the same package has matching outcome methods.
 */
package io.beltaro.nil.function

import com.google.android.material.snackbar.Snackbar

import io.beltaro.nil.Pkg
import io.beltaro.nil.Token
import io.beltaro.nil.service.model.Profile

interface Function {
    fun getUser(): Token?

    fun registerConfig()

    fun login(email: String, password: String)
    fun logout()

    fun updatePackages(dialog: Snackbar)
    fun isLoggedIn(): Boolean
    /**
     * captcha is the e-mail code, empty when the panel asks for none.
     */
    fun register(email: String, password: String, inviteCode: String, captcha: String)
    fun sendCaptcha(email: String)
    fun buildSubscribeUrl(pkg: Pkg): String
    fun onPackageSelect(active: Profile): PackageWrapper
    fun onDestroy()
}
