/*
 * Counts the loops of a marquee scroll started by MarqueeRestartAction. Each repeat stores the
 * loops left in MarqueeLayout and reports them through onFinished, so an interrupted run resumes
 * with the right count. When the animator ends on its own (not cancelled), the run is finished:
 * reported as done and handed to the banner's completion. cancelled marks a cancel, after which
 * the end that follows it does nothing.
 */
package com.sydavex.launcher.ui.home

import android.animation.Animator
import app.boost.overlay.MarqueeLayout
import kotlin.jvm.internal.Ref

class MarqueeCycleListener(
    private val cancelled: Ref.BooleanRef,
    private val resume: Boolean,
    private val loopCount: Int,
    private val banner: MarqueeBannerView,
) : Animator.AnimatorListener {
    private var loopsRun = 0

    override fun onAnimationStart(animation: Animator) {
        cancelled.element = false
    }

    override fun onAnimationRepeat(animation: Animator) {
        loopsRun++
        banner.savedFraction = 0f
        if (loopCount <= 0) return
        val left = (loopCount - loopsRun).coerceAtLeast(0)
        MarqueeLayout.pauseMillis = left
        if (MarqueeLayout.currentText.isNotBlank() && !MarqueeLayout.finished) {
            MarqueeLayout.onFinished?.invoke(MarqueeLayout.currentText, left, false)
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        if (cancelled.element || banner.scrollAnimator !== animation) return
        MarqueeLayout.finished = true
        MarqueeLayout.pauseMillis = 0
        MarqueeLayout.pendingScrollOffset = null
        if (MarqueeLayout.currentText.isNotBlank()) {
            MarqueeLayout.onFinished?.invoke(MarqueeLayout.currentText, 0, true)
        }
        banner.finishCycle()
    }

    override fun onAnimationCancel(animation: Animator) {
        cancelled.element = true
    }
}
