/*
 * Invokes one LauncherSettingsScreen action, chosen by kind: 0 applies the pending Wi-Fi choice, 1
 * and 2 clear the content, and any other value opens the smart-clean destination. Kind 2 is the
 * close action given to the saved-network overlay.
 */
package app.settings

import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.settings.SettingsDestination

// LauncherSettingsScreen actions: pending Wi-Fi apply, content clear,
// and the smart-clean destination.
public class SettingsNavigation(
    private val screen: LauncherSettingsScreen,
    private val kind: Int,
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                screen.applyPendingWifi()
            }
            1 -> {
                screen.clearContent()
            }
            2 -> {
                screen.clearContent()
            }
            else -> LauncherSettingsScreen.showDestination(screen, SettingsDestination.SMART_CLEAN)
        }
    }
}
