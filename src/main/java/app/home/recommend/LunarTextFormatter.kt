/*
 * Formats a lunar date as the weekday of the provider's current time, a space, and then the month
 * and day names.
 */
package app.home.recommend

import com.sydavex.launcher.ui.common.lunar.LunarDate

class LunarTextFormatter(
    private val provider: () -> Long,
) : Function1<LunarDate, String> {
    override fun invoke(lunar: LunarDate): String {
        return buildString {
            append(CardLayoutBuilder.weekdayName(provider.invoke()))
            append(' ')
            append(lunar.monthName())
            append(lunar.dayName())
        }
    }
}
