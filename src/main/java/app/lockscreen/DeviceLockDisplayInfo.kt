/*
 * Immutable data class grouping five string fields that describe the device, compared by value.
 */
package app.lockscreen

data class DeviceLockDisplayInfo(
    val deviceSn: String,
    val channel: String,
    val ip: String,
    val ethMac: String,
    val wifiMac: String
)
