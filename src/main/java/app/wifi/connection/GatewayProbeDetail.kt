/*
 * Holds a gateway probe's success flag, address, cost in milliseconds and message.
 */
package app.wifi.connection

internal data class GatewayProbeDetail(
    val success: Boolean,
    val ip: String,
    val costMs: Long,
    val message: String,
)
