/*
 * Measures the gap between consecutive Choreographer frames. Gaps of 32 ms or more are recorded as
 * JankRecord entries in JankMonitor, and the queue keeps only the newest 100. The callback
 * re-posts itself every frame, so once started it runs on every frame.
 */
package app.perf

import android.view.Choreographer
import com.sydavex.launcher.core.log.Logger
import java.util.Date

class JankFrameCallback : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        val last = JankMonitor.lastFrameTimeNanos
        // The first frame only sets the baseline in the assignment below.
        if (last > 0) {
            val durationNs = frameTimeNanos - last
            val durationMs = durationNs / 1_000_000L
            
            // 捕获卡顿数据
            if (durationMs >= 32) { // 丢了至少 2 帧才认为是卡顿
                val frameIntervalNs = 16_666_666L
                // For a 50 ms gap, (50,000,000 − 16,666,666) / 16,666,666 = 2 skipped frames. A 32
                // ms gap gives 0, which the next line raises to 1.
                val skipped = ((durationNs - frameIntervalNs) / frameIntervalNs).toInt()
                val skippedReal = maxOf(skipped, 1)
                val isSevere = durationMs >= 100
                
                val now = System.currentTimeMillis()
                val timeStr = JankMonitor.timeFormat.format(Date())
                
                JankMonitor.records.add(JankMonitor.JankRecord(now, timeStr, durationMs, skippedReal, isSevere))
                while (JankMonitor.records.size > 100) JankMonitor.records.poll() // 只保留最近 100 条

                if (Logger.isLoggable(android.util.Log.DEBUG)) {
                    // The message is only evaluated; nothing is written out here.
                    val message = runCatching {
                        "Skipped $skippedReal frames! The application may be doing too much work on its main thread. (frame: ${durationMs}ms)".toString()
                    }.getOrElse { "<log message evaluation failed: $it>" }
                }
            }
        }
        // Updated on every frame, not only janky ones, so each measurement spans a single frame
        // interval.
        JankMonitor.lastFrameTimeNanos = frameTimeNanos
        Choreographer.getInstance().postFrameCallback(this)
    }
}
