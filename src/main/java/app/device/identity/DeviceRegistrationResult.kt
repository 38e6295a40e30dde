/*
 * Holds the gateway reply: server device id, serial and activation flag.
 */
package app.device.identity

data class DeviceRegistrationResult(
    val deviceId: String,
    val deviceSn: String,
    val activated: Boolean,
)
