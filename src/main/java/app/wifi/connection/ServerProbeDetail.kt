/*
 * Holds a server probe result: its success, whether the target is a domain, the target itself and
 * a message.
 */
package app.wifi.connection

internal data class ServerProbeDetail(
    val success: Boolean,
    val isDomain: Boolean,
    val target: String,
    val message: String,
)
