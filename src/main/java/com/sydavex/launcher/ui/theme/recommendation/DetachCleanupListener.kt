/*
 * When the view leaves the window, removes the pending poll runnable from the frame and resets all
 * fade animations, so no cycling continues while detached.
 */
package com.sydavex.launcher.ui.theme.recommendation

import android.view.View
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

internal class DetachCleanupListener(
    private val frame: FocusOutlineFrame,
    private val pollRunnable: FocusPollRunnable,
    private val resetAction: AnimationResetAction
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
    }

    override fun onViewDetachedFromWindow(v: View) {
        frame.removeCallbacks(pollRunnable)
        resetAction.invoke()
    }
}
