package io.beltaro.nil.service.util

import android.content.Context
import android.content.Intent
import android.net.VpnService
import io.beltaro.nil.service.ClashVpnService

/** The intent to ask for VPN permission first, or null once the service has been started. */
fun startClashService(context: Context): Intent? {
    VpnService.prepare(context)?.let { return it }
    context.startService(Intent(context, ClashVpnService::class.java))
    return null
}

fun stopClashService(context: Context) {
    context.startService(Intent(context, ClashVpnService::class.java).setAction(ClashVpnService.ACTION_STOP))
}

fun Context.sendBroadcastSelf(intent: Intent) = sendBroadcast(intent.setPackage(packageName))
