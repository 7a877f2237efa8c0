/*
 * Runs the VPN as a started service. A start command launches start on the main scope. start reads
 * the active profile's file, loads it into the core, applies the DNS setting, establishes a tun
 * interface and hands its descriptor to the core. Any failure turns into stop with the error's
 * message. stop tears down the tun, clears the shared running flag, and sends a stopped broadcast
 * only if a run was in progress. Broadcasts carry the app's own package, so only its screens
 * receive them.
 */
package io.beltaro.nil.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Base64
import bridge.Bridge
import bridge.DoneCallback
import bridge.TunCallback
import io.beltaro.nil.common.settings.BaseSettings
import io.beltaro.nil.common.utils.Log
import io.beltaro.nil.remote.ProfileClient
import io.beltaro.nil.remote.withProfile
import io.beltaro.nil.service.util.sendBroadcastSelf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The VPN: loads the active profile into the core, applies the network settings, establishes the
 * interface and hands it to the core's tun device. Activities hear of it through broadcasts.
 */
class ClashVpnService : VpnService() {
    private val scope = MainScope()
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stop(null)
        } else if (!running) {
            // Set before the coroutine starts, so a second start command that arrives in the
            // meantime is ignored; stop clears it.
            running = true
            scope.launch {
                try {
                    start()
                } catch (e: Exception) {
                    stop(e.message ?: e.toString())
                }
            }
        }
        // Not sticky, so a service that is killed is not restarted.
        return START_NOT_STICKY
    }

    private suspend fun start() {
        val profile = withProfile { queryActive() } ?: throw IllegalStateException("no active profile")
        val loaded = CompletableDeferred<Unit>()
        withContext(Dispatchers.IO) {
            val content = ProfileClient.fileOf(profile.id).readBytes()
            // The file goes to the core Base64-encoded without line breaks. The callback completes
            // the deferred, which is awaited outside the IO block.
            Bridge.loadProfileFile(Base64.encodeToString(content, Base64.NO_WRAP), filesDir.absolutePath, object : DoneCallback {
                override fun done() {
                    loaded.complete(Unit)
                }

                override fun doneWithError(err: Exception) {
                    loaded.completeExceptionally(err)
                }
            })
        }
        loaded.await()
        sendBroadcastSelf(Intent(ACTION_PROFILE_LOADED))
        // The setting is read at each start, which is why the network screen disables its switch
        // while the VPN runs.
        Bridge.setDnsOverrideEnabled(BaseSettings(this).dnsOverride)

        val fd = Builder()
            .addAddress(GATEWAY, 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(PORTAL)
            .setMtu(MTU)
            .setSession(profile.name)
            .establish() ?: throw IllegalStateException("VPN permission revoked")
        tun = fd
        Bridge.startTunDevice(fd.fd.toLong(), MTU.toLong(), "$GATEWAY/30", PORTAL, PORTAL, object : TunCallback {
            override fun onCreateSocket(fd: Long) {
                // Sockets the core opens are protected, so their traffic bypasses the VPN instead
                // of looping back into it.
                protect(fd.toInt())
            }

            override fun onStop() {
                // The call is posted onto the main scope, so stop runs on the main thread like its
                // other callers.
                scope.launch { stop(null) }
            }
        })
        Log.i("VPN started with ${profile.name}")
        sendBroadcastSelf(Intent(ACTION_STARTED))
    }

    private fun stop(reason: String?) {
        // The core's device is stopped only if a tun was handed to it; a failure before establish
        // skips this step.
        if (tun != null) Bridge.stopTunDevice()
        tun?.close()
        tun = null
        val wasRunning = running
        running = false
        // Sent once per run: a second stop, for example onRevoke after ACTION_STOP, sends nothing.
        // The reason is null for a normal stop.
        if (wasRunning) sendBroadcastSelf(Intent(ACTION_STOPPED).putExtra(EXTRA_REASON, reason))
        stopSelf()
    }

    override fun onRevoke() = stop(null)

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_STOP = "io.beltaro.nil.action.STOP_CLASH"
        const val ACTION_STARTED = "io.beltaro.nil.action.CLASH_STARTED"
        const val ACTION_STOPPED = "io.beltaro.nil.action.CLASH_STOPPED"
        const val ACTION_PROFILE_LOADED = "io.beltaro.nil.action.CLASH_PROFILE_LOADED"
        const val EXTRA_REASON = "reason"
        private const val GATEWAY = "172.19.0.1"
        private const val PORTAL = "172.19.0.2"
        private const val MTU = 9000

        /**
         * Screens read this flag from other threads; volatile makes them see the latest value.
         */
        @Volatile
        var running = false
    }
}
