/*
 * Keeps a corrected wall-clock time based on a server timestamp. applyServerTime picks one of
 * three outcomes: it trusts the device clock with a zero offset, sets the device clock through a
 * root shell, or stores the server-minus-device difference in offsetMillis. getCorrectedTimeMillis
 * adds that offset to the device clock on every read. Every outcome marks synced and notifies
 * listeners, but the zero-offset outcome notifies only on the first sync. The offset lives in an
 * atomic and the listeners in a copy-on-write list, so reads and notifications can come from any
 * thread.
 */
package platform.time

import app.boost.ShellExecutor
import com.sydavex.launcher.app.LauncherApplication
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.platform.system.TimeChangeReceiver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * Corrects the wall clock against a server time, either by setting the system clock
 * through root or by keeping an offset to the device clock.
 */
object SystemTimeSyncManager {

    interface TimeSyncListener {
        fun onClockAdjusted()
    }

    internal val offsetMillis = AtomicLong(0L)

    @Volatile
    var synced: Boolean = false
        internal set

    val listeners = java.util.concurrent.CopyOnWriteArrayList<TimeSyncListener>()

    /**
     * For example, with an offset of -3000 and a device clock reading 1,000,000, this returns
     * 997,000.
     */
    fun getCorrectedTimeMillis(): Long {
        val now = System.currentTimeMillis()
        return now + offsetMillis.get()
    }

    /** Set once the time change receiver has been registered, so it is registered only once. */
    private var receiverRegistered = false

    fun registerTimeChangeReceiver(context: LauncherApplication) {
        // The flag is set before registering is tried, so a registration that fails is never
        // attempted again.
        if (receiverRegistered) return
        receiverRegistered = true
        val filter = android.content.IntentFilter().apply {
            addAction(android.content.Intent.ACTION_TIME_CHANGED)
            addAction(android.content.Intent.ACTION_TIMEZONE_CHANGED)
            addAction(android.content.Intent.ACTION_DATE_CHANGED)
        }
        try {
            context.applicationContext.registerReceiver(TimeChangeReceiver(), filter)
        } catch (_: Throwable) {
            Logger.w("SystemTimeSyncManager") { "Failed to register system time broadcast receiver" }
        }
    }

    internal fun notifyListeners(timeMillis: Long) {
        listeners.forEach { listener ->
            try {
                listener.onClockAdjusted()
            } catch (_: Throwable) {
            }
        }
    }

    fun applyServerTime(serverMillis: Long) {
        // Times before this threshold are not trusted as a real clock value.
        if (serverMillis < 1790812800000L) return

        val diff = serverMillis - System.currentTimeMillis()
        val currentOs = System.currentTimeMillis()
        // The device clock is already past the threshold and within 10 seconds of the server, so
        // the offset is cleared. For example, a diff of 4,000 ms takes this branch and a diff of
        // 12,000 ms does not.
        if (currentOs >= 1790812800000L && kotlin.math.abs(diff) < 10_000L) {
            val wasSynced = synced
            synced = true
            offsetMillis.set(0L)
            if (!wasSynced) {
                notifyListeners(serverMillis)
            }
            return
        }

        // Root setting is tried only while the device clock itself is below the threshold.
        // Afterward the clock is read again, and if it is still below the threshold or the shell
        // throws, the offset path further down runs.
        if (System.currentTimeMillis() < 1790812800000L && ShellExecutor.isRoot()) {
            try {
                // Locale.US keeps the digits ASCII. The time is formatted in the device's default
                // time zone.
                val fmt = SimpleDateFormat("yyyyMMdd.HHmmss", Locale.US)
                val dateStr = fmt.format(Date(serverMillis))
                ShellExecutor.runAsRoot(5000L, "date -s $dateStr")
                if (System.currentTimeMillis() >= 1790812800000L) {
                    synced = true
                    offsetMillis.set(0L)
                    Logger.i("SystemTimeSyncManager") {
                        "System clock physically synced via su to ${Date(System.currentTimeMillis())}"
                    }
                    notifyListeners(serverMillis)
                    return
                }
            } catch (_: Throwable) {
                Logger.w("SystemTimeSyncManager") { "Failed to sync system clock via su" }
            }
        }

        // This is the fallback. For example, if the server is 60,000 ms ahead, diff is 60000 and
        // every corrected read adds it.
        offsetMillis.set(diff)
        synced = true
        Logger.i("SystemTimeSyncManager") {
            "Applied clock offset: diff=${diff}ms (effective time: ${Date(getCorrectedTimeMillis())})"
        }
        notifyListeners(serverMillis)
    }
}
