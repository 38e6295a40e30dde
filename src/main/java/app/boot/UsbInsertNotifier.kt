/*
 * Shows an alert when USB is inserted, after filtering out the cases where it should stay silent.
 * onUsbInserted checks, in order, HomeTopBar.updateReady, a boot quiet period and a debounce
 * window. It then either posts an in-place dialog on the foreground launcher activity or starts a
 * separate overlay activity. The debounce timestamp is process-wide state kept in this object.
 */
package app.boot

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.launcher.callbacks.LauncherDelayedAction
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.app.LauncherApplication
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.ui.home.HomeTopBar
import com.sydavex.launcher.ui.home.UsbInsertAlertActivity

object UsbInsertNotifier {
    private const val DEBOUNCE_MS = 4000L
    /**
     * Zero means nothing has been shown yet, so the first insertion always passes the debounce.
     * The field is volatile, so the latest write is visible across threads.
     */
    @Volatile private var lastShownUptimeMs: Long = 0L

    fun onUsbInserted(context: Context) {
        if (!HomeTopBar.updateReady(context)) {
            // Log messages are only built here, nothing is written out
            if (Logger.isLoggable(1)) runCatching { "No real USB storage attached, suppress USB dialog" }
            return
        }

        val currentUptime = SystemClock.elapsedRealtime()
        // Time since the application's start mark, measured on the same elapsedRealtime clock.
        val bootDuration = currentUptime - LauncherApplication.startElapsedTime
        // Both the device uptime and the app's own running time must reach 50 s. For example, an
        // uptime of 120000 ms with the app started at 100000 ms gives a duration of 20000 ms, so
        // the popup is still suppressed.
        val BOOT_SILENT_MS = 50000L // 50 seconds

        // Suppress the popup while the device is still starting up
        if (currentUptime < BOOT_SILENT_MS || bootDuration < BOOT_SILENT_MS) {
            if (Logger.isLoggable(2)) runCatching { "Boot startup cooldown (uptime=${currentUptime}ms, duration=${bootDuration}ms < 50s), suppress USB popup" }
            return
        }

        // The debounce uses uptimeMillis, which stops during deep sleep, unlike the clock used for
        // the boot check.
        val nowUptime = SystemClock.uptimeMillis()
        // For example, if the alert was last shown at 10000 ms, a call at 12500 ms (a 2500 ms gap)
        // is dropped, and one at 14000 ms (exactly 4000 ms) goes through.
        if (lastShownUptimeMs > 0L && nowUptime - lastShownUptimeMs < DEBOUNCE_MS) {
            if (Logger.isLoggable(1)) runCatching { "USB insert dialog suppressed (dedupe ${nowUptime - lastShownUptimeMs}ms)" }
            return
        }
        // Recorded before the UI is chosen, so the window starts even if the in-place dialog ends
        // up not being posted.
        lastShownUptimeMs = nowUptime

        // In this case the dialog is posted on the launcher's UI thread only if the instance
        // exists, is resumed and still passes updateReady. Otherwise nothing is shown, and the
        // overlay is not tried either.
        if (LauncherActivity.ActivityAccess.isActiveForeground()) {
            if (Logger.isLoggable(2)) runCatching { "Launcher in foreground, show in-place USB dialog" }
            LauncherActivity.instance?.let { activity ->
                if (LauncherActivity.resumed && HomeTopBar.updateReady(activity)) {
                    activity.runOnUiThread(LauncherDelayedAction(activity, 5))
                }
            }
            return
        }

        if (Logger.isLoggable(2)) runCatching { "Launcher not foreground, show overlay USB alert without waking home" }
        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK. The alert also
        // stays out of recents and skips the transition animation. A start failure is caught here
        // and not rethrown.
        runCatching {
            val intent = Intent(context.applicationContext, UsbInsertAlertActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION
                )
            }
            context.applicationContext.startActivity(intent)
        }.onFailure { error ->
            if (Logger.isLoggable(3)) runCatching { "USB overlay alert failed: ${error.message}" }
        }
    }
}
