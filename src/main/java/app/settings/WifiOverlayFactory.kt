/*
 * Builds a WifiSavedNetworkOverlay for an access point and shows it full size in the overlay host.
 * The reconnect and forget lambdas are wrapped in runner objects, and a kind-2 SettingsNavigation
 * clears the content. The screen's pending callback becomes the overlay's kind-0 dismiss callback,
 * which returns true.
 */
package app.settings

import android.view.ViewGroup
import android.widget.FrameLayout
import app.filebrowser.LauncherActionRunner
import app.home.recommend.HostTaskLambda
import app.wifi.connection.WifiAccessPoint
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.settings.WifiSavedNetworkOverlay

// Opens the saved-network overlay for an access point.
public class WifiOverlayFactory(
    private val screen: LauncherSettingsScreen,
) : (WifiAccessPoint, () -> Unit, () -> Unit) -> Unit {

    override fun invoke(ap: WifiAccessPoint, reconnect: () -> Unit, forget: () -> Unit) {
        val overlay = WifiSavedNetworkOverlay(
            screen.context, ap,
            onConnect = LauncherActionRunner(screen, 5, reconnect),
            onForget = HostTaskLambda(screen, 9, forget),
            onDismiss = SettingsNavigation(screen, 2),
        )
        // Block the sidebar while the overlay is shown.
        screen.pendingCallback = OverlayCallbacks(overlay, 0)
        screen.sidebarContainer.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        screen.overlayHost.apply {
            // Clearing first keeps at most one overlay in the host when another one is opened.
            removeAllViews()
            addView(overlay, FrameLayout.LayoutParams(-1, -1))
        }
    }
}
