/*
 * Reads the visible networks from the controller and forwards them, tagged with the scan id, to a
 * WifiAutoConnectTask posted on the controller's handler.
 */
package app.wifi.connection

import android.net.wifi.WifiManager
import com.sydavex.launcher.platform.network.WifiConnectionController

/** Collects the visible networks of a still current scan and hands them to the controller's handler. */
class WifiScanResultDispatcher(
    private val controller: WifiConnectionController,
    private val scanId: Long,
    private val ethernetConnected: Boolean
) : Runnable {
    override fun run() {
        val c = controller
        val id = scanId
        val ethernet = ethernetConnected
        // A scan id that no longer matches scanGeneration means a newer scan started, so this
        // result is dropped.
        if (!c.periodicScanEnabled || c.scanGeneration.get() != id) return
        val wifiEnabled = c.wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED
        // Only a value of exactly false in wifiEnabledOverride blocks the dispatch.
        val enabled = wifiEnabled && c.wifiEnabledOverride != false
        if (!enabled) return
        val networks = c.getVisibleNetworks()
        c.handler.post(WifiAutoConnectTask(c, id, networks, ethernet))
    }
}
