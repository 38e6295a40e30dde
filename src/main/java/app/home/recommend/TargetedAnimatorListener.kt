/*
 * Routes one ValueAnimator's updates to a target chosen by type. The target and the animated value
 * must match that branch's casts, or the update throws ClassCastException.
 */
package app.home.recommend

import android.animation.ValueAnimator
import android.widget.HorizontalScrollView
import app.home.recommend.ActiveSessionInfo.ItemHolder
import app.boost.overlay.BoostProgressDialog
import com.sydavex.launcher.ui.home.MarqueeBannerView
import com.sydavex.launcher.ui.settings.SmartCleanPanel

internal class TargetedAnimatorListener(
    private val type: Int,
    private val target: Any,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (type) {
            0 -> (target as HorizontalScrollView).scrollTo(animation.animatedValue as Int, 0)
            1 -> {
                val scale = animation.animatedValue as Float
                val dialog = target as BoostProgressDialog
                dialog.flameView.scaleY = scale
                // Width changes at 0.4 times the height's change around 0.8: scale 0.8 gives
                // scaleX 0.9, and scale 1.3 gives 1.1.
                dialog.flameView.scaleX = (scale - 0.8f) * 0.4f + 0.9f
            }
            2 -> {
                val view = target as MarqueeBannerView
                // The fraction is stored on the view next to the text offset.
                view.savedFraction = animation.animatedFraction
                view.scrollSurface.setTextX(animation.animatedValue as Float)
            }
            3 -> (target as ItemHolder).applyValue(animation.animatedValue as Float?)
            else -> (target as SmartCleanPanel).setCleanProgress(animation.animatedValue as Int)
        }
    }
}
