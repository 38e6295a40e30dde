/*
 * Immutable snapshot of a wired connection's addressing, in which dns may be absent.
 */
package app.wifi.connection

data class EthernetDetailInfo(
    val ipv4: String,
    val subnetMask: String,
    val gateway: String,
    val dns: String?,
    val connected: Boolean,
)
