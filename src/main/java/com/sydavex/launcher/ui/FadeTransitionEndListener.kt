/*
 * Finishes a fade transition for one view and an extra view. On cancel it restores full alpha on
 * both and releases their layers. On end it picks an end value by direction and hands the view and
 * the remaining children to TvScreenScaler.finishTransition. The ended flag keeps the end work to
 * a single run.
 */
package com.sydavex.launcher.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class FadeTransitionEndListener(
    private val direction: TvScreenScaler.TransitionDirection,
    private val offset: Float,
    private val scaler: TvScreenScaler,
    private val view: android.view.View,
    private val children: ArrayList<android.view.View>,
    private val animate: Boolean,
    private val onEnd: (() -> Unit)?,
    private val extraView: android.view.View
) : AnimatorListenerAdapter() {
    private var ended = false
    override fun onAnimationCancel(animation: Animator) {
        scaler.setClipChildren(false)
        // Without resetting alpha here, a cancelled fade would leave both views partly
        // transparent.
        view.alpha = 1f
        extraView.alpha = 1f
        scaler.releaseLayer(view)
        scaler.releaseLayer(extraView)
    }

    override fun onAnimationEnd(animation: Animator) {
        if (ended) return
        ended = true

        // FORWARD negates the parallax offset, so 378 becomes -378; any other direction passes
        // the design height instead.
        val endOffset = if (direction == TvScreenScaler.TransitionDirection.FORWARD) -offset else TvScreenScaler.designHeight.toFloat()
        val remaining = children.filter { it != view }
        TvScreenScaler.finishTransition(scaler, view, remaining, animate, endOffset, onEnd)
    }
}
