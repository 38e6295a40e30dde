/*
 * Applies a ValueAnimator's Float value on every frame, either as one horizontal offset for a
 * focus frame and its container or as one alpha for a holder's view and its container, so each
 * pair of views moves or fades in lockstep.
 */
package app.home.recommend

import android.animation.ValueAnimator
import android.view.ViewGroup
import android.widget.FrameLayout
import app.home.recommend.ActiveSessionInfo.ItemHolder
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

// Mode 0 slides the focus frame horizontally; any other mode fades the holder's views.
internal class FocusAnimUpdater(
    private val target: Any,
    private val container: ViewGroup?,
    private val mode: Int
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (mode) {
            0 -> {
                // The target's type must match the mode, and a mismatch throws at this cast.
                val frame = target as FocusOutlineFrame
                val translate = animation.animatedValue as Float
                frame.translationX = translate
                (container as FrameLayout?)?.translationX = translate
                ActiveSessionInfo.activeBatch?.updateBounds()
            }
            else -> {
                val holder = target as ItemHolder
                val alpha = animation.animatedValue as Float
                container?.alpha = alpha
                holder.view?.alpha = alpha
            }
        }
    }
}
