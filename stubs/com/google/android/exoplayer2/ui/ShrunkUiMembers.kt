/*
 * Stand-in for the shrunk member names of ExoPlayer UI's DefaultTimeBar and PlayerControlView that
 * the dispatchers call (UiActionRunner 17/18, AnimationUpdater 2), over the served ExoPlayer 2.19.1
 * classes, which keep these members private: DefaultTimeBar.e = stopScrubbing, F = scrubberScale,
 * a = seekBounds; PlayerControlView.c = hide.
 */
package com.google.android.exoplayer2.ui

import android.graphics.Rect

private fun DefaultTimeBar.field(name: String) = DefaultTimeBar::class.java.getDeclaredField(name).apply { isAccessible = true }

/** Ends a scrub; canceled tells the listeners that it was cancelled. */
fun DefaultTimeBar.e(canceled: Boolean) {
    DefaultTimeBar::class.java.getDeclaredMethod("stopScrubbing", Boolean::class.javaPrimitiveType).apply { isAccessible = true }
        .invoke(this, canceled)
}

/** The scrubber's scale, which the grow/shrink animation drives. */
var DefaultTimeBar.F: Float
    get() = field("scrubberScale").getFloat(this)
    set(value) = field("scrubberScale").setFloat(this, value)

/** The bounds of the seek bar, the area that a scale change redraws. */
val DefaultTimeBar.a: Rect
    get() = field("seekBounds").get(this) as Rect

fun PlayerControlView.c() = hide()
