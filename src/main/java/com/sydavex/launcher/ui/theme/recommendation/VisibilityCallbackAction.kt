/*
 * Responds to carousel visibility changes by scheduling the poll runnable again or restoring the
 * views.
 */
package com.sydavex.launcher.ui.theme.recommendation

import com.sydavex.launcher.ui.focus.FocusOutlineFrame

internal class VisibilityCallbackAction(
    private val itemCount: Int,
    private val frame: FocusOutlineFrame,
    private val pollRunnable: FocusPollRunnable,
    private val delayMs: Long,
    private val resetAction: AnimationResetAction
) : (Boolean) -> Unit {

    override fun invoke(p1: Boolean) {
        val isVisible = p1
        // With zero or one item there is nothing to rotate, so the call does nothing.
        if (itemCount <= 1) return
        // Removing first leaves at most one poll pending.
        frame.removeCallbacks(pollRunnable)
        if (!isVisible) {
            frame.postDelayed(pollRunnable, delayMs)
        } else {
            resetAction.invoke()
        }
    }
}
