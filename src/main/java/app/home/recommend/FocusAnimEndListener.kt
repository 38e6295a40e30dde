/*
 * Starts the follow-up of a focus animation only if the ending animator is still the active one
 * and its token still matches activeToken, so stale ends are ignored. It clears activeAnimator,
 * then when animate is set starts the next phase with 0.0f, 70L and false.
 */
package app.home.recommend

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.FrameLayout
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

class FocusAnimEndListener(
    val token: Int,
    val animate: Boolean,
    val frame: FocusOutlineFrame,
    val layout: FrameLayout,
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        if (token != ActiveSessionInfo.activeToken || ActiveSessionInfo.activeAnimator !== animation) return
        ActiveSessionInfo.activeAnimator = null
        if (!animate) return
        ActiveSessionInfo.startFocusAnimation(token, frame, layout, 0.0f, 70L, false)
    }
}
