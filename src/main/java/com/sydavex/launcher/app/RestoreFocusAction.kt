/*
 * Zero-argument action that calls restoreFocusAfterDialog on the activity with a null argument every
 * time it runs.
 */
package com.sydavex.launcher.app

internal class RestoreFocusAction(private val activity: LauncherActivity) : () -> Unit {
    override fun invoke(): Unit = activity.restoreFocusAfterDialog(null)
}
