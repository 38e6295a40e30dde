/*
 * Hands touch events that the gesture helpers pass on to the window's views, the way
 * Activity.dispatchTouchEvent would, without going through LauncherActivity's own override again.
 */
package com.sydavex.launcher.app

import android.app.Activity
import android.view.MotionEvent

class SettingsMotionForwarder(private val activity: LauncherActivity) : (MotionEvent) -> Boolean {
    override fun invoke(event: MotionEvent): Boolean = forwardTouchEvent(activity, event)
}

/** A down counts as user interaction; the event goes to the view tree, then to onTouchEvent. */
fun forwardTouchEvent(activity: Activity, event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
        activity.onUserInteraction()
    }
    return activity.window.superDispatchTouchEvent(event) || activity.onTouchEvent(event)
}
