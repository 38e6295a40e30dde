/*
 * A FrameLayout settings panel with a protected constructor that overrides the window
 * attach and detach hooks; LauncherSettingsScreen.focusPanel posts a DispatchRunnable to it.
 */
package com.sydavex.launcher.ui.settings

import android.content.Context
import android.widget.FrameLayout
import app.iconloader.NetworkSpeedMonitor

class NetSpeedPanel protected constructor(context: Context) : FrameLayout(context) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val onSnapshot: (NetworkSpeedMonitor.Snapshot) -> Unit = { throw NullPointerException() }
        throw NullPointerException()
    }

    override fun onDetachedFromWindow() {
        throw NullPointerException()
    }
}
