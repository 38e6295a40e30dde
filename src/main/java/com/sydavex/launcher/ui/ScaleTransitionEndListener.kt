/*
 * Finishes a scale transition once its animator stops. On end it restores the animated view when a
 * clip rectangle was given, then passes the focus view, the other children and an end scale chosen
 * by direction to TvScreenScaler.finishTransition. On cancel it turns off child clipping and
 * releases the layers of the focus and extra views. Android's Animator calls onAnimationEnd after
 * onAnimationCancel, so a cancelled run still finishes.
 */
package com.sydavex.launcher.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Rect

class ScaleTransitionEndListener(
    private val clipRect: Rect?,
    private val hideOnEnd: Boolean,
    private val view: android.view.View,
    private val scaler: TvScreenScaler,
    private val direction: TvScreenScaler.TransitionDirection,
    private val backScale: Float,
    private val focusView: android.view.View,
    private val children: ArrayList<android.view.View>,
    private val animate: Boolean,
    private val onEnd: (() -> Unit)?,
    private val extraView: android.view.View
) : AnimatorListenerAdapter() {
    /**
     * Guards against a repeated onAnimationEnd so finishTransition and onEnd run at most once per
     * listener.
     */
    private var ended = false
    override fun onAnimationCancel(animation: Animator) {
        scaler.setClipChildren(false)
        if (clipRect != null) {
            scaler.transitionView = null
            view.clipBounds = null
        }
        scaler.releaseLayer(focusView)
        scaler.releaseLayer(extraView)
    }

    override fun onAnimationEnd(animation: Animator) {
        if (ended) return
        ended = true

        if (clipRect != null) {
            // hideOnEnd only takes effect when a clip rectangle was supplied.
            if (hideOnEnd) view.visibility = android.view.View.INVISIBLE
            scaler.transitionView = null
            view.clipBounds = null
        }

        // FORWARD always ends at 0f; any other direction uses backScale, e.g. 0.9 yields 0.9.
        val endScale = if (direction == TvScreenScaler.TransitionDirection.FORWARD) 0f else backScale
        // Drops the focus view by equality; an empty children list gives an empty remaining list.
        val remaining = children.filter { it != focusView }
        TvScreenScaler.finishTransition(scaler, focusView, remaining, animate, endScale, onEnd)
    }
}
