/*
 * Date and hashing helpers for the reboot scheduler. Dates are always formatted in the fixed
 * Asia/Shanghai zone, whatever the device's zone.
 */
package app.cleanup

import java.util.Calendar
import java.util.TimeZone

object RebootTimeUtil {
    val zone: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")

    /**
     * Returns the unsigned CRC32 of the UTF-8 text, so the result is never negative. Blank input
     * is hashed as the text "default".
     */
    fun checksum(s: String): Long {
        val crc = java.util.zip.CRC32()
        crc.update(s.ifBlank { "default" }.toByteArray(Charsets.UTF_8))
        return crc.value
    }

    fun formatDate(t: Long): String {
        val c = Calendar.getInstance(zone).apply { timeInMillis = t }
        return String.format(
            java.util.Locale.US,
            "%04d-%02d-%02d",
            c.get(Calendar.YEAR),
            c.get(Calendar.MONTH) + 1,
            c.get(Calendar.DAY_OF_MONTH),
        )
    }
}
