/*
 * Samples network byte totals and reports rates to a listener through the main-thread handler.
 * start stores the listener and a baseline of received and sent totals and the time, then posts
 * tickTask.
 */
package app.iconloader

import android.net.TrafficStats
import android.os.Handler
import android.os.Looper

/**
 * Network rate sampler based on Android's TrafficStats API. Keeps the last received/sent
 * byte totals and sample time, and formats rates as human-readable strings (B/s, KB/s, MB/s).
 */
class NetworkSpeedMonitor {

    val handler = Handler(Looper.getMainLooper())
    var lastRxBytes = 0L
    var lastTxBytes = 0L
    var lastTime = 0L
    var listener: ((Snapshot) -> Unit)? = null

    val tickTask = DelayedTask(0, this)

    fun start(onUpdate: (Snapshot) -> Unit) {
        listener = onUpdate
        lastRxBytes = TrafficStats.getTotalRxBytes()
        lastTxBytes = TrafficStats.getTotalTxBytes()
        lastTime = System.currentTimeMillis()
        // Removing any pending tickTask first means a repeated start leaves only the newly posted
        // one queued.
        handler.removeCallbacks(tickTask)
        handler.post(tickTask)
    }

    data class Snapshot(val download: String, val upload: String)

    companion object {
        /**
         * Negative rates show as "0 KB/s". Examples: 512 gives "512.0 B/s", 1,536 gives "1.5
         * KB/s", and 2,097,152 gives "2.0 MB/s". Formatting uses the default locale, so the
         * decimal separator can vary.
         */
        fun formatSpeed(bytesPerSec: Double): String = when {
            bytesPerSec < 0 -> "0 KB/s"
            bytesPerSec < 1024 -> "%.1f B/s".format(bytesPerSec)
            bytesPerSec < 1024 * 1024 -> "%.1f KB/s".format(bytesPerSec / 1024)
            else -> "%.1f MB/s".format(bytesPerSec / (1024 * 1024))
        }
    }
}
