/*
 * Starts and stops the hero carousel's delayed rotation as the frame enters and leaves a window.
 */
package com.sydavex.launcher.ui.theme.recommendation

import android.view.View
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.RecommendationSpec.ArtSlide

/** 轮播生命周期监听 */
internal class SlideRotationListener(
    private val frame: FocusOutlineFrame,
    private val slideRunnable: BannerRotator,
    private val artSlides: ArrayList<ArtSlide>,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        // Clearing first keeps this post from doubling the one made in addHeroRect; two or more
        // slides restart after 5000 ms.
        frame.removeCallbacks(slideRunnable)
        if (artSlides.size > 1) frame.postDelayed(slideRunnable, 5000L)
    }

    override fun onViewDetachedFromWindow(v: View) {
        frame.removeCallbacks(slideRunnable)
    }
}
