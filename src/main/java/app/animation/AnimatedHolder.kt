/*
 * A target that an animation drives with its current value, frame by frame (AnimationUpdater's
 * kinds above 2): the player controls' overflow, which ActionClickListener kind 14 also opens
 * and closes by starting the primary (show) or secondary (hide) animator.
 */
package app.animation

import android.animation.Animator

interface AnimatedHolder {
    fun update(value: Float)

    fun stopAnimations()

    val primaryAnimator: Animator

    val secondaryAnimator: Animator
}
