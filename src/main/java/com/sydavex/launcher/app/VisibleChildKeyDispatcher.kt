/*
 * Edge-swipe action on touch devices: sends a BACK key press through the activity, so an inward
 * swipe from a side edge reaches the shown screen the way the remote's back key does.
 */
package com.sydavex.launcher.app

import android.view.KeyEvent

class VisibleChildKeyDispatcher(private val activity: LauncherActivity) : () -> Unit {
    override fun invoke() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }
}
