/*
 * Weather icon: applyCondition picks a WeatherType from the condition text (Chinese) or, failing
 * that, the numeric condition code (1xx clear/cloudy, 15x night, 3xx rain, 4xx snow, 5xx fog), uses
 * the night variants between 18:00 and 6:00 (Asia/Shanghai) and shows the type's drawable.
 */
package com.sydavex.launcher.ui.common

import android.content.Context
import android.widget.ImageView
import com.sydavex.launcher.platform.weather.WeatherType
import java.util.Calendar
import java.util.TimeZone

class WeatherLottieView(context: Context) : ImageView(context) {
    private var weatherType: WeatherType? = null

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    fun applyCondition(code: String?, condition: String?) {
        val type = resolve(code.orEmpty().trim(), condition.orEmpty())
        // When the type has not changed, the method returns before setImageResource, so repeated
        // updates don't reload the drawable. Day or night is worked out again on each call, so the
        // same inputs can switch between the day and night variants.
        if (type == weatherType) return
        weatherType = type
        setImageResource(type.fallbackDrawable)
    }

    private fun resolve(code: String, text: String): WeatherType {
        // The hour is read in Asia/Shanghai whatever the device's zone is. Hours 18 through 23 and
        // 0 through 5 count as night.
        val hour = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).get(Calendar.HOUR_OF_DAY)
        val night = hour < 6 || hour >= 18
        val number = code.toIntOrNull()
        // Text is checked before the code, and the order settles overlaps. 雷 is tested before 雨,
        // so text holding both maps to THUNDERSTORM. 多云 is tested before 云, so it stays partly
        // cloudy rather than CLOUDY.
        return when {
            text.contains("雷") -> WeatherType.THUNDERSTORM
            text.contains("雪") || text.contains("冰") -> WeatherType.SNOW
            text.contains("雨") -> WeatherType.RAIN
            text.contains("雾") || text.contains("霾") || text.contains("沙") || text.contains("尘") -> WeatherType.FOG
            text.contains("多云") || text.contains("少云") -> if (night) WeatherType.PARTLY_CLOUDY_NIGHT else WeatherType.PARTLY_CLOUDY_DAY
            text.contains("阴") || text.contains("云") -> WeatherType.CLOUDY
            text.contains("晴") -> if (night) WeatherType.CLEAR_NIGHT else WeatherType.CLEAR_DAY
            number == null -> if (night) WeatherType.CLEAR_NIGHT else WeatherType.CLEAR_DAY
            // Codes 302–304 must come before the wider 3xx range. With empty text, code 303 gives
            // THUNDERSTORM and 305 gives RAIN. A code no branch lists, such as 100, falls through
            // to the clear day or clear night type.
            number in 302..304 -> WeatherType.THUNDERSTORM
            number in 300..399 -> WeatherType.RAIN
            number in 400..499 -> WeatherType.SNOW
            number in 500..599 -> WeatherType.FOG
            number == 104 -> WeatherType.CLOUDY
            number in 101..103 -> if (night) WeatherType.PARTLY_CLOUDY_NIGHT else WeatherType.PARTLY_CLOUDY_DAY
            number in 151..153 -> WeatherType.PARTLY_CLOUDY_NIGHT
            number == 150 -> WeatherType.CLEAR_NIGHT
            else -> if (night) WeatherType.CLEAR_NIGHT else WeatherType.CLEAR_DAY
        }
    }
}
