/*
 * Handles clock adjustments by posting a kind-1 SettingsRefreshTask to the screen, so the refresh
 * runnable reruns on the screen's thread rather than on the caller's.
 */
package app.settings

import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import platform.time.SystemTimeSyncManager

// Time-sync callback: reruns the screen's refresh runnable on its thread.
public class SettingsConnectivityListener(
    private val screen: LauncherSettingsScreen,
) : SystemTimeSyncManager.TimeSyncListener {

    override fun onClockAdjusted() {
        screen.post(SettingsRefreshTask(screen, 1))
    }
}
