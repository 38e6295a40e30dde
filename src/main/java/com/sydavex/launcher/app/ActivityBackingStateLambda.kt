/*
 * Whether a live launcher activity is in front. The lock controller asks it before bringing the
 * home forward for the lock, and the restart idle check asks it when the launcher is the
 * foreground app.
 */
package com.sydavex.launcher.app

object ActivityBackingStateLambda : () -> Boolean {
    override fun invoke(): Boolean = LauncherActivity.ActivityAccess.isActiveForeground()
}
