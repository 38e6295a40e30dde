/*
 * One cached scan result for an SSID: its capabilities, raw RSSI (dBm), 0..3 signal level and
 * when it was last seen (uptime ms).
 */
package app.wifi.connection

data class ScanResultEntry(
    val ssid: String,
    val capabilities: String,
    val level: Int,
    val rssiLevel: Int,
    var lastSeen: Long,
)
