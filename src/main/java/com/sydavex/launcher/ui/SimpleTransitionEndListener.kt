/*
 * Handles the end of a transition that needs no direction-specific value. Cancel turns off child
 * clipping and releases layers. End forwards the view, the other children and the given scale to
 * TvScreenScaler.finishTransition exactly once.
 */
package com.sydavex.launcher.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class SimpleTransitionEndListener(
    private val scaler: TvScreenScaler,
    private val view: android.view.View,
    private val children: ArrayList<android.view.View>,
    private val animate: Boolean,
    private val scale: Float,
    private val onEnd: (() -> Unit)?,
    private val extraView: android.view.View
) : AnimatorListenerAdapter() {
    private var ended = false
    override fun onAnimationCancel(animation: Animator) {
        scaler.setClipChildren(false)
        scaler.releaseLayer(view)
        scaler.releaseLayer(extraView)
    }

    override fun onAnimationEnd(animation: Animator) {
        if (ended) return
        ended = true
        // The view itself is excluded from remaining by equality before handing off.
        val remaining = children.filter { it != view }
        TvScreenScaler.finishTransition(scaler, view, remaining, animate, scale, onEnd)
    }
}
