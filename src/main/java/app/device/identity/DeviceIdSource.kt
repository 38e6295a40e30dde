/*
 * Source of a vendor or hardware serial that identifies the device; null when none is readable.
 */
package app.device.identity

import android.content.Context

interface DeviceIdSource {
    fun getDeviceSerial(context: Context): String?
}
