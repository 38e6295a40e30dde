/*
 * Invokes one WifiSavedNetworkOverlay action, chosen by kind, and returns a value so the caller
 * can tell whether the event was consumed.
 */
package app.settings

import com.sydavex.launcher.ui.settings.WifiSavedNetworkOverlay

// WifiSavedNetworkOverlay actions: dismiss (reports handled), forget, connect.
public class OverlayCallbacks(
    private val overlay: WifiSavedNetworkOverlay,
    private val kind: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                overlay.dismissAction()
                // Only dismiss returns true; forget and connect return Unit.
                true
            }
            1 -> {
                overlay.forgetAction()
                Unit
            }
            else -> {
                overlay.connectAction()
                Unit
            }
        }
    }
}
