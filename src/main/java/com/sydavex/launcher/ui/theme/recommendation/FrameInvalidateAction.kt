/*
 * Zero-argument callback that notifies the badge binder first, then runs the frame's
 * onContentInvalidated hook only when one is set.
 */
package com.sydavex.launcher.ui.theme.recommendation

import app.ui.misc.BadgeBinder
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import kotlin.jvm.functions.Function0

class FrameInvalidateAction(
    private val badgeBinder: BadgeBinder,
    private val frame: FocusOutlineFrame
) : Function0<Unit> {
    override fun invoke() {
        badgeBinder.markContentReady()
        frame.onContentInvalidated?.invoke()
    }
}
