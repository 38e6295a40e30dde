/*
 * A date of the Chinese lunar calendar, converted from a Gregorian day (1900-01-31 to 2100). Each
 * entry of the year table holds the year's month lengths (bits 15..4, 1 = 30 days), the leap month
 * (bits 3..0, 0 = none) and the leap month's length (bit 16).
 */
package com.sydavex.launcher.ui.common.lunar

import java.util.Calendar
import java.util.TimeZone

class LunarDate(val year: Int, val month: Int, val day: Int, val isLeapMonth: Boolean) {

    /** 正月 … 腊月, with 闰 in front of a leap month. */
    fun monthName(): String = (if (isLeapMonth) "闰" else "") + MONTHS[month - 1] + "月"

    /** 初一 … 三十. */
    fun dayName(): String = when (day) {
        // The round days need their own names. The general rule would give 十 for day 10
        // (DAY_TENS[1] plus an empty digit). Day 11 gives 十一 and day 21 gives 廿一 through the
        // general rule.
        10 -> "初十"
        20 -> "二十"
        30 -> "三十"
        else -> DAY_TENS[day / 10] + DIGITS[day % 10]
    }

    companion object {
        /**
         * Indexed by month - 1, so month must lie in 1..12.
         */
        private val MONTHS = arrayOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")
        private val DAY_TENS = arrayOf("初", "十", "廿", "三")
        private val DIGITS = arrayOf("", "一", "二", "三", "四", "五", "六", "七", "八", "九")
        private val YEAR_INFO = intArrayOf(
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977,
            0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,
            0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570,
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0,
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930,
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530,
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,
            0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0,
            0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4,
            0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0,
            0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160,
            0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252,
            0x0d520
        )

        /**
         * The table holds one entry per year from 1900 through 2100, so year must stay in that
         * range.
         */
        private fun info(year: Int) = YEAR_INFO[year - 1900]
        private fun leapMonth(year: Int) = info(year) and 0xf
        private fun leapDays(year: Int) = if (leapMonth(year) == 0) 0 else if (info(year) and 0x10000 != 0) 30 else 29
        /**
         * Month m tests bit 16 - m. Month 1 masks 0x8000 (bit 15) and month 12 masks 0x10 (bit 4).
         */
        private fun monthDays(year: Int, month: Int) = if (info(year) and (0x10000 shr month) != 0) 30 else 29
        /**
         * A year's length is its twelve regular months plus its leap month, which counts as zero
         * days when there is none.
         */
        private fun yearDays(year: Int) = (1..12).sumOf { monthDays(year, it) } + leapDays(year)

        /** The lunar date of the day that contains millis in the given time zone. */
        fun fromMillis(millis: Long, zone: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")): LunarDate {
            // The calendar date is read in the given zone, so an instant near midnight can fall on
            // different lunar days in different zones.
            val calendar = Calendar.getInstance(zone).apply { timeInMillis = millis }
            // The date is rebuilt as midnight UTC, so the millisecond count is an exact multiple
            // of a day. Dividing by 86 400 000 then gives whole days, with no zone or
            // daylight-saving remainder.
            val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                clear()
                set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            }
            // Days since 1900-01-31, the first day of lunar year 1900.
            var offset = ((utc.timeInMillis + 2206396800000L) / 86400000L).toInt()
            var year = 1900
            // Whole lunar years are subtracted while the offset covers them. The cap at 2100 keeps
            // info() inside the table, and any excess stays in the last year's day count.
            while (year < 2100 && offset >= yearDays(year)) {
                offset -= yearDays(year)
                year++
            }
            val leap = leapMonth(year)
            var month = 1
            // A leap month comes right after the regular month with the same number. So once month
            // m has been passed, its leap copy is checked before moving on. Month 12 is never
            // subtracted and takes whatever days remain.
            while (month < 12) {
                val days = monthDays(year, month)
                if (offset < days) break
                offset -= days
                if (month == leap) {
                    if (offset < leapDays(year)) return LunarDate(year, month, offset + 1, true)
                    offset -= leapDays(year)
                }
                month++
            }
            // The offset is zero-based. For example, an offset of 0 (1900-01-31) gives year 1900,
            // month 1, day 1.
            return LunarDate(year, month, offset + 1, false)
        }
    }
}
