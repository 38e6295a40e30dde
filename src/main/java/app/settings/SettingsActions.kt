/*
 * Invokes one LauncherSettingsScreen action, chosen by kind: 0 opens the Ethernet detail panel, 1
 * shows the Wi-Fi panel, and 2 and 3 focus the app-direct panel's first row. Any other value opens
 * the network-test destination. The Ethernet panel gets a kind-1 instance as its callback, which
 * leads back to the Wi-Fi panel.
 */
package app.settings

import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import app.dialog.UiActionRunner
import com.sydavex.launcher.ui.settings.EthernetDetailPanel
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.settings.SettingsDestination

// LauncherSettingsScreen callbacks: Ethernet detail reveal, Wi-Fi panel,
// app-direct focus, network test.
public class SettingsActions(
    private val screen: LauncherSettingsScreen,
    private val kind: Int,
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                // 打开以太网详情面板。
                screen.pendingWifiTarget = null
                screen.pendingWifiLoad = true
                screen.clearContent()
                screen.setDescendantFocus(true)
                val host = screen.contentHost
                host.removeAllViews()
                val panel = EthernetDetailPanel(
                    screen.context,
                    SettingsActions(screen, 1),
                )
                // The host starts transparent and 24 px to the right, then slides to 0 and fades
                // to full opacity over 200 ms with deceleration.
                host.apply {
                    alpha = 0f
                    translationX = 24f
                    addView(panel, FrameLayout.LayoutParams(-1, -1))
                    animate()
                        .translationX(0f).alpha(1f)
                        .setDuration(200L)
                        .setInterpolator(DecelerateInterpolator())
                        .start()
                }
                // If the IPv4 row is absent or refuses focus, UiActionRunner kind 21 is queued on
                // the panel instead.
                if (panel.ipv4Row?.requestFocus() != true) {
                    panel.post(UiActionRunner(21, panel))
                }
                // Descendant focus is turned back off on a later queue pass, after the panel has
                // been added and focused.
                host.post(SettingsScreenTask(screen, 2))
            }
            1 -> screen.openWifiPanelDefault()
            2 -> {
                screen.appDirectPanel?.focusFirstRow()
            }
            3 -> {
                screen.appDirectPanel?.focusFirstRow()
            }
            else -> LauncherSettingsScreen.showDestination(screen, SettingsDestination.NETWORK_TEST)
        }
    }
}
