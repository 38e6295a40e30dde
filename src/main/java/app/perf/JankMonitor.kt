/*
 * Shared state for the Choreographer jank detector. start posts a mode-0 FrameTask to the main
 * looper at most once, and JankFrameCallback then updates lastFrameTimeNanos and appends
 * JankRecord entries to the queue.
 */
package app.perf

import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Lightweight jank detector (Choreographer-based).
 * Keeps the most recent skipped-frame records.
 */
object JankMonitor {
    var scheduled = false
    /**
     * Zero means no frame seen yet, so the callback only stores a baseline.
     */
    var lastFrameTimeNanos: Long = 0
    val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    val records = ConcurrentLinkedQueue<JankRecord>()

    data class JankRecord(
        val timestamp: Long,
        val timeStr: String,
        val durationMs: Long,
        val skippedFrames: Int,
        val isSevere: Boolean
    )

    fun start() {
        if (scheduled) return
        scheduled = true
        Handler(Looper.getMainLooper()).post(FrameTask(0))
    }
}
