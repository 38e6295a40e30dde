/*
 * Remembers the focused menu destination as the default, but only while no callback is pending;
 * returnToIconLayer leaves settings on LEFT or BACK.
 */
package com.sydavex.launcher.ui.settings

import com.sydavex.launcher.app.LauncherActivity

class MenuFocusedHandler(
    private val screen: LauncherSettingsScreen
) : (SettingsDestination) -> Unit {
    override fun invoke(destination: SettingsDestination) {
        if (screen.pendingCallback == null) {
            screen.apnDestination = destination
        }
    }

    /** LEFT or BACK on the sidebar: the activity's back handling leaves settings. */
    fun returnToIconLayer() {
        (screen.context as LauncherActivity).onBackPressed()
    }
}
