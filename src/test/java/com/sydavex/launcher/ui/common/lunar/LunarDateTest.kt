/*
 * Checks that LunarDate turns an instant into a lunar year and month and day names. The cases
 * cover leap months, thirtieth days and the lunar new year boundary, and check that the calendar
 * day is taken in Shanghai time.
 */
package com.sydavex.launcher.ui.common.lunar

import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

class LunarDateTest {
    private val shanghai = TimeZone.getTimeZone("Asia/Shanghai")

    /**
     * Calendar months are 0-based, hence month - 1. The default hour of noon keeps the instant far
     * from midnight in Shanghai.
     */
    private fun lunar(year: Int, month: Int, day: Int, hour: Int = 12, zone: TimeZone = shanghai): String {
        val millis = Calendar.getInstance(zone).apply { clear(); set(year, month - 1, day, hour, 0) }.timeInMillis
        val date = LunarDate.fromMillis(millis)
        return "${date.year} ${date.monthName()}${date.dayName()}"
    }

    @Test
    fun knownDatesIncludingLeapMonthsAndYearEnds() {
        // The first lunar day of 1900 is the earliest date tested.
        assertEquals("1900 正月初一", lunar(1900, 1, 31))
        // The eve of the lunar new year still belongs to lunar year 2023, and the next day (below)
        // starts 2024.
        assertEquals("2023 腊月三十", lunar(2024, 2, 9))
        assertEquals("2024 正月初一", lunar(2024, 2, 10))
        assertEquals("2023 二月三十", lunar(2023, 3, 21))
        // A leap month follows the regular month of the same number: the day after 二月三十 is 闰二月初一.
        assertEquals("2023 闰二月初一", lunar(2023, 3, 22))
        assertEquals("2023 八月十五", lunar(2023, 9, 29))
        assertEquals("2020 闰四月廿一", lunar(2020, 6, 12))
        assertEquals("2024 冬月二十", lunar(2024, 12, 20))
    }

    @Test
    fun theDayIsTakenInTheShanghaiZone() {
        // 2024-02-09 20:00 in UTC is already 2024-02-10 04:00 in Shanghai.
        assertEquals("2024 正月初一", lunar(2024, 2, 9, hour = 20, zone = TimeZone.getTimeZone("UTC")))
    }
}
