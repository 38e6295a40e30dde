/*
 * Posts a SettingsRefreshTask to the screen's queue, so the refresh runs later on the UI thread
 * rather than inside the caller.
 */
package com.sydavex.launcher.ui.settings

import app.settings.SettingsRefreshTask

class ScreenRefreshLambda(private val screen: LauncherSettingsScreen) : Function0<Unit> {
    override fun invoke() {
        screen.post(SettingsRefreshTask(screen, 2))
    }
}
