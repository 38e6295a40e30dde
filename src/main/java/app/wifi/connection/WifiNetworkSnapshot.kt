/*
 * Immutable picture of WiFi, ethernet and scan state for listeners.
 */
package app.wifi.connection

data class WifiNetworkSnapshot(
    val wifiEnabled: Boolean,
    val ethernetConnected: Boolean,
    val scanning: Boolean,
    val networks: List<WifiAccessPoint>
)
