/*
 * Refreshes the activity's banner, then resets its pending screensaver, always in that order.
 */
package com.sydavex.launcher.app

internal class ReloadDesktopAction(private val activity: LauncherActivity) : () -> Unit {
    override fun invoke() {
        activity.refreshBanner()
        activity.resetScreensaverPending()
    }
}
