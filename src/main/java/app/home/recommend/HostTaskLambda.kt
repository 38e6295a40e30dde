/*
 * A posted block whose kind picks the work done on its target with its argument:
 * 3 applies a new desktop state to the launcher controller and publishes it, 7 shows a loaded
 * wallpaper bitmap on the dock backdrop, 8 refreshes the device number and id rows once the
 * device has registered, 9 clears the settings content and then runs the given action (the
 * saved Wi-Fi network's forget), and 10 joins a saved Wi-Fi network through the config the system
 * keeps for it, asking for the password when there is none.
 */
package app.home.recommend

import android.graphics.Bitmap
import app.desktop.DesktopState
import app.launcher.callbacks.AppContainer
import app.launcher.callbacks.LauncherController
import app.settings.WifiResultCallback
import app.wifi.connection.WifiAccessPoint
import com.sydavex.launcher.platform.network.Outcome
import com.sydavex.launcher.ui.home.FocusDockBackdropView
import com.sydavex.launcher.ui.settings.DeviceInfoPanel
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.settings.WifiSettingsPanel

class HostTaskLambda(private val target: Any, private val kind: Int, private val arg: Any?) : () -> Unit {
    override fun invoke() {
        when (kind) {
            3 -> {
                val controller = target as LauncherController
                val desktop = arg as DesktopState
                val current = controller.state
                val next = current.copy(
                    desktopState = desktop,
                    shortcuts = controller.buildShortcuts(desktop, current.apps),
                    revision = current.revision + 1L,
                )
                controller.state = next
                controller.stateListener?.invoke(next)
            }
            7 -> (target as FocusDockBackdropView).setBackdrop(arg as Bitmap)
            8 -> {
                val identity = (target as AppContainer).itemRepository.getIdentity()
                val panel = arg as DeviceInfoPanel
                panel.post {
                    identity.deviceSn?.takeIf { it.isNotBlank() }?.let { panel.deviceNumberRow.setValue(it, true) }
                    identity.deviceId.takeIf { it.isNotBlank() }?.let { panel.deviceIdRow.setValue(it, true) }
                }
            }
            10 -> {
                val panel = target as WifiSettingsPanel
                val ap = arg as WifiAccessPoint
                val controller = panel.connectionController
                @Suppress("DEPRECATION", "MissingPermission")
                val networkId = runCatching {
                    controller.wifiManager.configuredNetworks?.firstOrNull { it.SSID?.trim('"') == ap.ssid }?.networkId
                }.getOrNull() ?: -1
                if (networkId == -1) {
                    panel.onSavedNetworkAction(ap, SwitchLambda(panel, 7, ap))
                } else {
                    panel.scrollView.scrollTo(0, 0)
                    controller.startConnecting(ap.ssid, networkId, false)
                    controller.publishState()
                    @Suppress("DEPRECATION")
                    val started = controller.reflectConnectById(networkId) ||
                        runCatching { controller.wifiManager.enableNetwork(networkId, true).also { controller.wifiManager.reconnect() } }.getOrDefault(false)
                    WifiResultCallback(panel, 0).invoke(
                        if (started) Outcome.Success("正在连接中") else Outcome.Failure("连接失败，请使用系统网络设置", true),
                    )
                }
            }
            else -> {
                (target as LauncherSettingsScreen).clearContent()
                @Suppress("UNCHECKED_CAST")
                (arg as () -> Unit)()
            }
        }
    }
}
