/*
 * Animates the app count down after a boost finishes, then schedules a follow-up on the panel once
 * the animation has run.
 */
package com.sydavex.launcher.ui.settings

import android.animation.ValueAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import app.home.recommend.TargetedAnimatorListener
import app.boost.BoostResult
import app.wallpaper.FileOpener2
import app.range.MathUtils

class CleanCountAnimator(
    private val panel: SmartCleanPanel
) : (BoostResult) -> Unit {
    override fun invoke(result: BoostResult) {
        val startApps = panel.currentStats().first
        val reduction = MathUtils.clamp(panel.totalSize / 35, 10, 25)
        // The count never ends below 20: starting from 30 with a reduction of 25 gives 5, which is
        // raised to 20.
        val endApps = (startApps - reduction).let { if (it < 20) 20 else it }
        val countAnimator = ValueAnimator.ofInt(startApps, endApps).apply {
            duration = 1400L
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener(TargetedAnimatorListener(4, panel))
        }
        countAnimator.start()
        // The delay equals the animation duration, so the follow-up runs as the count finishes.
        panel.freedMb = result.freed
        panel.rootView.postDelayed(FileOpener2(29, panel), 1400L)
    }
}
