/*
 * Holds a public IP lookup: address, region, province, country and confidence.
 */
package app.wifi.connection

internal data class NetworkInfoSnapshot(
    val publicIp: String,
    val region: String,
    val province: String,
    val country: String,
    val confidence: String,
)
