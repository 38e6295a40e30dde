/*
 * Small view animations for focus feedback: a repeating downward bounce handed on to
 * DeniedCallback, a 45 ms directional nudge that ends with a FocusRunnable, and a shake along one
 * axis.
 */
package app.boost.overlay

import android.animation.ObjectAnimator
import android.view.View
import app.launcher.callbacks.FocusRunnable
import com.sydavex.launcher.ui.common.LucideIconView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

object FocusAnimator {
    fun bounce(view: LucideIconView, remaining: Int) {
        // Stops when no repeats are left or the view has no window token, so a detached view is
        // never animated.
        if (remaining <= 0 || view.windowToken == null) return
        view.animate().cancel()
        view.animate()
            .translationY(12f)
            .setDuration(340L)
            .withEndAction(DeniedCallback(view, remaining, 0))
            .start()
    }

    fun shiftFocus(view: View, direction: Int) {
        // A FocusOutlineFrame moves its scaleTargetView instead of itself, falling back to the
        // frame when that is null.
        val target = (view as? FocusOutlineFrame)?.scaleTargetView ?: view
        target.animate()?.cancel()
        val anim = target.animate()?.setDuration(45L) ?: return
        when (direction) {
            View.FOCUS_LEFT -> anim.translationX(-11f)
            View.FOCUS_RIGHT -> anim.translationX(11f)
            View.FOCUS_UP -> anim.translationY(-11f)
            View.FOCUS_DOWN -> anim.translationY(11f)
            else -> anim.translationX(11f)
        }
        anim.withEndAction(FocusRunnable(target, 1)).start()
    }

    fun shake(view: View, horizontal: Boolean) {
        // Back and forth along one axis, ending at rest; like shiftFocus it moves a
        // FocusOutlineFrame's scaleTargetView.
        val target = (view as? FocusOutlineFrame)?.scaleTargetView ?: view
        target.animate()?.cancel()
        ObjectAnimator.ofFloat(target, if (horizontal) View.TRANSLATION_X else View.TRANSLATION_Y, 0f, -11f, 11f, -6f, 0f)
            .setDuration(240L).start()
    }

    fun shiftFocusNext(view: View, forward: Boolean) {
        // True maps to FOCUS_RIGHT and false to FOCUS_UP, so there is never a left or downward
        // nudge here.
        shiftFocus(view, if (forward) View.FOCUS_RIGHT else View.FOCUS_UP)
    }
}
