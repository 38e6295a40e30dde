/*
 * Pins two RebootTimeUtil helpers. checksum gives a non-negative Long CRC32 and hashes blank input
 * as "default". formatDate renders the calendar day in Shanghai time, not the device's zone.
 */
package app.cleanup

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RebootTimeUtilTest {
    @Test
    fun checksumIsUnsignedAndBlankHashesAsDefault() {
        assertEquals(RebootTimeUtil.checksum("default"), RebootTimeUtil.checksum("  "))
        // CRC32 of "a" is 0xE8B7BE43, above Int.MAX_VALUE.
        assertEquals(0xE8B7BE43L, RebootTimeUtil.checksum("a"))
        assertTrue(RebootTimeUtil.checksum("device-1") >= 0)
    }

    @Test
    fun dateIsTheShanghaiDayWhateverTheDeviceZone() {
        // The default zone is process-wide, so it is saved here and restored in finally for later
        // tests in the same JVM.
        val before = TimeZone.getDefault()
        try {
            // Los Angeles is behind UTC, so a formatter using the default zone would print the
            // 14th.
            TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))
            // 2023-11-14T22:13:20Z is already the 15th in Shanghai.
            assertEquals("2023-11-15", RebootTimeUtil.formatDate(1_700_000_000_000L))
        } finally {
            TimeZone.setDefault(before)
        }
    }
}
