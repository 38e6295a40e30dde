/*
 * When an animation ends, clears KtvRecommendationLayout.pendingAnimator only if this listener's
 * index still equals selectedIndex. An item that is no longer selected leaves it untouched.
 */
package app.home.recommend

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.sydavex.launcher.ui.theme.recommendation.KtvRecommendationLayout

class KtvLayoutResetListener(
    private val index: Int,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        if (index == KtvRecommendationLayout.selectedIndex) {
            KtvRecommendationLayout.pendingAnimator = null
        }
    }
}
