/*
 * Sets up process-wide state once: the static application reference, Hawk storage and the native
 * core. It also owns the profile database helper.
 */
package io.beltaro.nil

import android.app.Application
import android.content.Intent
import android.os.Build
import bridge.Bridge
import com.orhanobut.hawk.Hawk
import io.beltaro.nil.remote.ProfileClient

class NilApplication : Application() {
    /**
     * The SQLite helper is created on first use, not at startup.
     */
    val profiles by lazy { ProfileClient.Store(this) }

    override fun onCreate() {
        super.onCreate()
        // This is set first because ProfileClient reaches its database and file paths through this
        // reference.
        application = this
        Hawk.init(this).build()
        try {
            Bridge.initCore(ByteArray(0), filesDir.absolutePath, Build.SUPPORTED_ABIS.first())
        } catch (e: LinkageError) {
            // the core's native library is missing: an install without its native split
            startActivity(Intent(this, ApkBrokenActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    companion object {
        lateinit var application: NilApplication
    }
}
