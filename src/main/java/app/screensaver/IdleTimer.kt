/*
 * Posts one tick task on the main thread after the stored screensaver delay. Every reschedule
 * first cancels the pending tick, so calling it again restarts the countdown.
 */
package app.screensaver

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.cleanup.IdleTracker
import app.background.BackgroundTask
import app.launcher.DesktopConfigStore

class IdleTimer(
    private val preferences: DesktopConfigStore,
    val isEnabled: () -> Boolean,
    val minutesProvider: () -> Boolean
) {
    var listener: (() -> Unit)? = null
    val handler = Handler(Looper.getMainLooper())
    val tickRunnable = BackgroundTask(22, this)



    fun reschedule() {
        IdleTracker.lastActivityAt = SystemClock.elapsedRealtime()
        handler.removeCallbacks(tickRunnable)
        if (!isEnabled()) return
        val minutes = preferences.getScreensaverMinutes()
        if (minutes <= 0) return
        // Five minutes gives 300000 ms. The Long multiplier prevents Int overflow.
        handler.postDelayed(tickRunnable, minutes * 60_000L)
    }
}
