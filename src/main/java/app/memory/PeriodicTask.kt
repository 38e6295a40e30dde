/*
 * Runs one of four repeating jobs chosen by kind, and each job continues by posting itself again:
 * the cleaner poll every 8 s, app-list rendering until all items exist, and two clocks every
 * second. An early return ends a chain until something posts the task again.
 */
package app.memory

import android.view.View
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.lock.DeviceLockOverlay
import com.sydavex.launcher.ui.screensaver.ScreensaverView
import java.util.Date
import kotlin.math.min

/**
 * Self-rescheduling Runnable. [kind] selects the target: 0 polls the [DeviceCleaner],
 * 1 renders the next batch of the [AllAppsScreen], 2 ticks the [DeviceLockOverlay] clock
 * and any other value ticks the [ScreensaverView] clock.
 */
internal class PeriodicTask(private val kind: Int, private val target: Any) : Runnable {

    override fun run() {
        when (kind) {
            0 -> with(target as DeviceCleaner) {
                if (!running.get()) return
                val currentPolicy = policy
                if (!currentPolicy.enabled) {
                    // With cleaning off, only the foreground package is tracked, so exit detection
                    // has a fresh baseline once the policy is enabled.
                    lastPackage = foregroundProbe.getForegroundPackage(context)
                } else if (scheduled.compareAndSet(false, true)) {
                    executor.execute {
                        try {
                            applyPolicy(currentPolicy)
                        } finally {
                            scheduled.set(false)
                        }
                    }
                }
                handler.postDelayed(this@PeriodicTask, 8000L)
            }
            1 -> with(target as AllAppsScreen) {
                if (!isAttachedToWindow) return@with
                val limit = totalItemCount()
                if (limit <= 0 || renderedCount >= limit) return@with
                if (renderAll) {
                    renderUpTo(limit - 1)
                    return@with
                }
                if (visibility != View.VISIBLE) return@with
                // Renders two batches per pass, capped at the last index; e.g. batchSize 20,
                // renderedCount 40 and limit 100 render up to index 79.
                renderUpTo(min(limit - 1, batchSize * 2 + renderedCount - 1))
                // Reposting on the view's queue lets other messages run between batches.
                if (renderedCount < limit) post(this@PeriodicTask)
            }
            2 -> with(target as DeviceLockOverlay) {
                val now = Date(lockCallback() as Long)
                timeView.text = timeFormat.format(now)
                // Use the short weekday form.
                val weekday = weekdayFormat.format(now)
                    .replace("\u661f\u671f\u65e5", "\u5468\u65e5")
                    .replace("\u661f\u671f\u5929", "\u5468\u65e5")
                    .replace("\u661f\u671f", "\u5468")
                dateView.text = "${dateFormat.format(now)} $weekday"
                clockHandler.postDelayed(this@PeriodicTask, 1000L)
            }
            else -> with(target as ScreensaverView) {
                clockWidget.updateTime(clock.now())
                clockHandler.postDelayed(this@PeriodicTask, 1000L)
            }
        }
    }
}
