/*
 * Runs one of four recurring jobs picked by kind, casting target to the type that job needs:
 * sampling network throughput, draining a queue, refreshing a text once a minute and advancing a
 * screensaver slide. Each periodic branch re-posts this same instance, so one object keeps its
 * cycle going, and all state lives on the target.
 */
package app.iconloader

import android.net.TrafficStats
import com.sydavex.launcher.ui.common.LiveLunarTextView
import com.sydavex.launcher.ui.screensaver.ScreensaverView
import processing.QueueProcessor

/**
 * Runnable для периодических и фоновых задач: по [kind] выбирается,
 * какую работу выполнить для [target].
 */
class DelayedTask(val kind: Int, val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Замер скорости сети раз в 2 секунды.
                val monitor = target as NetworkSpeedMonitor
                val rxBytes = TrafficStats.getTotalRxBytes()
                val txBytes = TrafficStats.getTotalTxBytes()
                val now = System.currentTimeMillis()
                // Elapsed time is clamped to at least 1 ms so that two samples in the same
                // millisecond cannot divide by zero; e.g. 1,000,000 new received bytes over 2000
                // ms give 500,000 bytes per second.
                val seconds = (now - monitor.lastTime).coerceAtLeast(1L).toDouble() / 1000.0
                // Captured before the fields are overwritten below; a zero value marks the first
                // sample, which has no baseline, so both rates report 0 and only the counters are
                // stored.
                val previousTimestamp = monitor.lastTime
                val downloadRate =
                    if (previousTimestamp == 0L) 0.0 else (rxBytes - monitor.lastRxBytes).toDouble() / seconds
                val uploadRate =
                    if (previousTimestamp == 0L) 0.0 else (txBytes - monitor.lastTxBytes).toDouble() / seconds
                monitor.lastRxBytes = rxBytes
                monitor.lastTxBytes = txBytes
                monitor.lastTime = now
                monitor.listener?.invoke(
                    NetworkSpeedMonitor.Snapshot(
                        NetworkSpeedMonitor.formatSpeed(downloadRate),
                        NetworkSpeedMonitor.formatSpeed(uploadRate),
                    )
                )
                // The repost is unconditional, so nothing in this branch stops the 2-second chain.
                monitor.handler.postDelayed(this, 2000L)
            }
            1 -> {
                // Бесконечно разбирает очередь; прерывание лишь восстанавливает флаг потока.
                val processor = target as QueueProcessor
                while (true) {
                    try {
                        while (true) {
                            processor.process(processor.queue.remove() as QueueProcessor.Item)
                        }
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                }
            }
            2 -> {
                // Обновляет текст раз в минуту, пока вью присоединено к окну.
                val view = target as LiveLunarTextView
                val text = view.formatLunarText()
                if (view.text != text) {
                    view.text = text
                }
                // Rescheduling only while attached ends the minute chain once the view leaves the
                // window; the text itself is assigned only when it differs.
                if (view.isAttachedToWindow) {
                    view.postDelayed(this, 60000L)
                }
            }
            else -> {
                // Переход к следующему изображению заставки; интервал не меньше 3 секунд.
                val view = target as ScreensaverView
                if (view.preferences.getScreensaverType() == "custom") {
                    if (view.customFiles.isNotEmpty()) {
                        // The modulo wraps the shared index, so index 4 of 5 images becomes 0, and
                        // it keeps the index in range even if the list has shrunk since the last
                        // step.
                        view.currentIndex = (view.currentIndex + 1) % view.customFiles.size
                        view.showFile(view.customFiles[view.currentIndex])
                    }
                } else if (view.playlist.isNotEmpty()) {
                    view.currentIndex = (view.currentIndex + 1) % view.playlist.size
                    view.showItem(view.currentIndex)
                }
                val intervalSeconds = view.preferences.getScreensaverSlideInterval()
                view.clockHandler.postDelayed(this, max(intervalSeconds, 3) * 1000L)
            }
        }
    }

    private fun max(a: Int, b: Int): Int = if (a < b) b else a
}
