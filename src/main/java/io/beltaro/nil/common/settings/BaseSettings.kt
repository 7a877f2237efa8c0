package io.beltaro.nil.common.settings

import android.content.Context

/** The network settings, kept in SharedPreferences; the VPN service reads them when it starts. */
class BaseSettings(context: Context) {
    private val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var dnsOverride: Boolean
        get() = preferences.getBoolean(KEY_DNS_OVERRIDE, true)
        set(value) = preferences.edit().putBoolean(KEY_DNS_OVERRIDE, value).apply()

    companion object {
        const val KEY_DNS_OVERRIDE = "dns_override"
    }
}
