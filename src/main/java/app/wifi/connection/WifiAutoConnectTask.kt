/*
 * Runs on the controller's handler after WifiScanResultDispatcher. If the scan is still the latest
 * and WiFi is on, it clears the pending connection once the target SSID shows as connected. It
 * then sends the listener a snapshot with scanning set to false.
 */
package app.wifi.connection

import android.net.wifi.WifiManager
import com.sydavex.launcher.platform.network.WifiConnectionController

/**
 * Publishes the networks of a still current scan; resets the connection state once the
 * target network shows up as connected.
 */
class WifiAutoConnectTask(
    private val controller: WifiConnectionController,
    private val scanId: Long,
    private val networks: List<WifiAccessPoint>,
    private val ethernetConnected: Boolean
) : Runnable {
    override fun run() {
        val c = controller
        val id = scanId
        val visible = networks
        val ethernet = ethernetConnected
        // Checked again because the generation or WiFi state may change between posting and
        // running.
        if (!c.periodicScanEnabled || c.scanGeneration.get() != id) return
        val wifiEnabled = c.wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED
        val enabled = wifiEnabled && c.wifiEnabledOverride != false
        if (!enabled) return
        val target = c.targetSsid
        // Example: with target "Home", a visible Home entry marked connected resets the state; a
        // Home entry that is only saved does not.
        if (target != null && visible.isNotEmpty() && visible.any { it.connected && it.ssid == target }) {
            c.resetConnectionState()
        }
        c.listener?.onSnapshot(
            WifiNetworkSnapshot(wifiEnabled, ethernet, false, visible)
        )
    }
}
