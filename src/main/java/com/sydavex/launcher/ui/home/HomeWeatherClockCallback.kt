/*
 * Function object that opens the weather city picker through screen.actions, using
 * "home_weather_clock" when the source is null.
 */
package com.sydavex.launcher.ui.home

/**
 * 作用：首页天气时钟回调，未传入来源时使用 home_weather_clock。
 */
class HomeWeatherClockCallback(
    val screen: HomeScreen
) : (String?) -> Unit {
    override fun invoke(source: String?) {
        screen.activity.showWeatherCityPicker(source ?: "home_weather_clock")
    }
}
