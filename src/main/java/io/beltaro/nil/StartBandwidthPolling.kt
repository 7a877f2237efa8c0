/*
 * Polls the forwarded traffic once per second inside withClash and shows it, formatted as bytes,
 * in the usage text view.
 */
package io.beltaro.nil

import android.widget.TextView
import io.beltaro.nil.common.utils.asBytesString
import io.beltaro.nil.remote.withClash
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun MainActivity.startBandwidthPolling(scope: CoroutineScope) {
    withClash {
        try {
            while (clashRunning && scope.isActive) {
                val traffic = queryBandwidth()
                findViewById<TextView>(R.id.usage).text =
                    getString(R.string.format_traffic_forwarded, traffic.asBytesString())
                delay(1000)
            }
        } finally {
            // This runs however the loop ends, including on cancellation, so bandwidthJob is
            // always cleared.
            bandwidthJob = null
        }
    }
}
