/*
 * Runnable posted for one view. Mode 0 gives the view focus; any other mode animates it back to
 * zero translation over 70 ms.
 */
package app.launcher.callbacks

import android.view.View
import android.view.ViewGroup
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

class FocusRunnable(
    private val view: View,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                var parent = view.parent
                // Each ancestor that blocks descendant focus is switched to allow it, because
                // requestFocus on the view would fail otherwise.
                while (parent is ViewGroup) {
                    val group = parent
                    if (group.descendantFocusability == ViewGroup.FOCUS_BLOCK_DESCENDANTS) {
                        group.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                    }
                    parent = group.parent
                }
                view.requestFocus()
                (view as? FocusOutlineFrame)?.animateFocus(
                    focused = true,
                    animate = false
                )
            }

            else -> {
                val animator = view.animate()?.setDuration(70)
                if (animator != null) {
                    animator.translationX(0f)
                    animator.translationY(0f)
                    animator.start()
                }
            }
        }
    }
}
