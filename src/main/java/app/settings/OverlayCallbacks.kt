/*
 * Invokes one WifiSavedNetworkOverlay action, chosen by kind, and returns a value so the caller
 * can tell whether the event was consumed.
 */
package app.settings

import com.sydavex.launcher.ui.settings.WifiSavedNetworkOverlay

// WifiSavedNetworkOverlay actions: dismiss (reports handled), connect (or 确定), forget.
public class OverlayCallbacks(
    private val overlay: WifiSavedNetworkOverlay,
    private val kind: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                overlay.dismissAction()
                // Only dismiss returns true; connect and forget return Unit.
                true
            }
            1 -> {
                overlay.connectAction()
                Unit
            }
            else -> {
                overlay.forgetAction()
                Unit
            }
        }
    }
}
