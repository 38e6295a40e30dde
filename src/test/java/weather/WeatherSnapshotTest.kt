/*
 * Checks WeatherSnapshot.isValid on four temperature and condition pairs, of which only the first
 * is valid.
 */
package weather

import org.junit.Assert.assertEquals
import org.junit.Test

class WeatherSnapshotTest {
    @Test
    fun validNeedsADigitInTheTemperatureAndARealCondition() {
        // A blank condition and a padded one both count as invalid here.
        val snapshots = listOf("-3°" to "晴", "--" to "晴", "12°" to "  ", "12°" to " 天气待更新 ")
        assertEquals(listOf(true, false, false, false), snapshots.map { (t, c) -> WeatherSnapshot(t, c, "上海").isValid })
    }
}
