/*
 * A target that an animation drives with its current value, frame by frame (AnimationUpdater's
 * kinds above 2).
 */
package app.animation

fun interface AnimatedHolder {
    fun update(value: Float)
}
