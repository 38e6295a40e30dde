/*
 * Turns one jank record into an HTML row: severe records get a red label, others amber, followed
 * by time, duration and skipped frames.
 */
package app.jank

import app.perf.JankMonitor

object JankItemFormatter : (JankMonitor.JankRecord) -> String {
    override fun invoke(jank: JankMonitor.JankRecord): String {
        val color = if (jank.isSevere) "#ef4444" else "#f59e0b"
        val label = if (jank.isSevere) "严重卡顿" else "轻微掉帧"

        return "<div style='padding:6px 0;border-bottom:1px solid #f1f5f9;font-size:13px;font-family:monospace;'>" +
            "<span style='color:#64748b;'>${jank.timeStr}</span> " +
            "<span style='background:$color" + "22;color:$color;padding:2px 6px;border-radius:4px;font-weight:bold;'>$label</span> " +
            "耗时 <b>${jank.durationMs}ms</b> (丢 <b>${jank.skippedFrames}</b> 帧)</div>"
    }
}
