/*
 * Checks that TimeRangeChecks.isExceeded is true only for a positive value above a positive
 * maximum; equal values, a zero or negative maximum, and a negative value all give false.
 */
package com.sydavex.launcher.ui.common

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeRangeChecksTest {
    @Test
    fun onlyAPositiveValueAboveAPositiveMaximumIsExceeded() {
        val cases = listOf(5L to 3L, 3L to 3L, 5L to 0L, 5L to -1L, -5L to 3L)
        assertEquals(listOf(true, false, false, false, false), cases.map { (v, m) -> TimeRangeChecks.isExceeded(v, m, "t") })
    }
}
