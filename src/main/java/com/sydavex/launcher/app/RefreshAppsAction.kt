/*
 * Zero-argument action that calls refreshApps on the held LauncherController each time it is
 * invoked.
 */
package com.sydavex.launcher.app

import app.launcher.callbacks.LauncherController

internal class RefreshAppsAction(private val receiver: LauncherController) : () -> Unit {
    override fun invoke() = receiver.refreshApps()
}
