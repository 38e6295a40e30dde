/*
 * Puts a banner slot's focus outline back in step with its focus, without animation, after its
 * content was rebuilt; a screen that has gone away is left alone.
 */
package app.dialog

import android.view.View
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

fun refreshSlotFocusVisual(frame: FocusOutlineFrame, screen: AllAppsScreen) {
    if (!screen.isAttachedToWindow || screen.visibility != View.VISIBLE) return
    frame.animateFocus(frame.hasFocus() && !screen.entranceAnimationPlaying, false)
}
