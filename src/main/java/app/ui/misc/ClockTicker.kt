/*
 * Each run rewrites the clock only when the formatted time changed, then notifies
 * FocusOutlineFrame of the new content.
 */
package app.ui.misc

import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.common.LiveClockTextView

/**
 * Self-rescheduling 1 Hz runnable that refreshes a [LiveClockTextView]. It stops re-posting as soon
 * as the view is detached from its window.
 */
class ClockTicker(private val clockView: LiveClockTextView) : Runnable {
    override fun run() {
        val next = clockView.formatCurrentTime()
        if (next != clockView.text?.toString()) {
            clockView.text = next
            FocusOutlineFrame.FocusUtils.invalidateFocusParent(clockView)
        }
        // Once detached the chain ends; posting the runnable again restarts it.
        if (clockView.isAttachedToWindow) clockView.postDelayed(this, 1000L)
    }
}
