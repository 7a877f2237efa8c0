/*
 * Each tick reapplies the proxy mode saved in Hawk to Clash, then refreshes the activity's Clash
 * status in the same coroutine.
 */
package io.beltaro.nil

import com.orhanobut.hawk.Hawk
import io.beltaro.nil.core.model.General
import io.beltaro.nil.remote.withClash
import io.reactivex.functions.Consumer
import kotlinx.coroutines.launch

class ClashTickConsumer(private val activity: MainActivity): Consumer<Long> {
    override fun accept(tick: Long) {
        activity.launch {
            withClash {
                val mode = Hawk.get<String>(KEY_MODE)
                // The !! throws when Hawk returns null for KEY_MODE.
                val proxyMode = General.Mode.fromString(mode!!)
                setProxyMode(proxyMode)
            }

            activity.updateClashStatus()
        }
    }
}
