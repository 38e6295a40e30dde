/*
 * Shows a combined weather and clock card on the home screen and links it into the slot grid.
 * Every entry point rechecks isWeatherClockVisible. The top slot from findTopSlot supplies both
 * the tile's x position and the slot column it links to.
 */
package app.home.recommend

import android.view.View
import android.widget.FrameLayout
import app.desktop.DesktopSlotItem
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import weather.WeatherSnapshot

internal object WeatherClockHelper {
    fun addWeatherClock(host: HomeRecommendationBinder) {
        val weather = host.loadWeatherInfo()
        if (!isWeatherClockVisible(host, weather)) return
        val topKey = findTopSlot(host)
        // A blank slot alignment counts as unset and falls back to the home layout preference.
        val align = topKey?.weatherSlotAlign?.takeIf { it.isNotBlank() } ?: host.preferences.homeLayout().weatherClockAlign
        // Any value other than center or right, including an unknown string, places the tile at x
        // 96.
        val x = when (align) {
            "center" -> 700
            "right" -> 1304
            else -> 96
        }
        HomeRecommendationBinder.createFocusTile(
            host = host,
            key = "home_weather_clock",
            id = "WEATHER_CLOCK",
            x = x,
            y = 220,
            width = 520,
            height = 290,
            bindContent = {
                bindWeatherCard(this, host, weather)
            },
        )
    }

    /**
     * A flag counts as hidden only when the slot exists and sets it to false, so a null slot hides
     * nothing. Valid weather shows the card whenever the event check passes. Invalid weather hides
     * it when clock and date are hidden but weather is not, or when clock, date and location are
     * all hidden. Example: invalid weather, with weather, clock and date off and location on,
     * gives true.
     */
    fun isWeatherClockVisible(
        host: HomeRecommendationBinder,
        weather: WeatherSnapshot,
    ): Boolean {
        val slot = findTopSlot(host)
        if (!CardLayoutBuilder.hasAnyEventFlag(slot)) return false
        val weatherValid = weather.isValid
        val weatherHidden = slot?.weatherShowWeather == false
        val clockHidden = slot?.weatherShowClock == false
        val dateHidden = slot?.weatherShowDate == false
        val locationHidden = slot?.weatherShowLocation == false
        if (!weatherValid && !weatherHidden && clockHidden && dateHidden) return false
        if (weatherValid) return true
        return !(clockHidden && dateHidden && locationHidden)
    }

    fun bindWeatherCard(
        card: FocusOutlineFrame,
        host: HomeRecommendationBinder,
        weather: WeatherSnapshot,
    ) {
        // Clearing views, background and style first lets the card be rebound repeatedly without
        // stacking content.
        card.removeAllViews()
        card.background = null
        CardLayoutBuilder.resetFocusShadow(card)
        if (!isWeatherClockVisible(host, weather)) {
            card.visibility = View.GONE
            return
        }
        card.visibility = View.VISIBLE
        val topKey = findTopSlot(host)
        val layoutId = CardLayoutBuilder.resolveLayoutId(host, topKey)
        val isLight = CardLayoutBuilder.isLightLayout(layoutId)
        CardLayoutBuilder.setFocusedState(card, isLight)
        // Unclipped so laid-out children may draw past the 520 by 290 content bounds.
        val content = FrameLayout(card.context).apply {
            clipChildren = false
            clipToPadding = false
        }
        card.addView(content, FrameLayout.LayoutParams(520, 290))
        CardLayoutBuilder.applyLayout(
            parent = content,
            host = host,
            item = findTopSlot(host),
            screenWidth = 520,
            sizeKey = 290,
            weather = weather,
        )
        card.setOnClickListener { host.activity.showWeatherCityPicker("home_weather_clock") }
    }

    fun findTopSlot(host: HomeRecommendationBinder): DesktopSlotItem? {
        // Prefers the recommendation top slot and falls back to the weather clock slot.
        return host.findSlotByKey("home_recommend_top") ?: host.findSlotByKey("home_weather_clock")
    }

    fun arrangeHomeSlots(host: HomeRecommendationBinder) {
        val allAppsKey = host.resolveAllAppsKey()
        val weatherVisible = isWeatherClockVisible(host, host.loadWeatherInfo())
        val anchorKey = "home_top_0"
        // Without the card, the anchor, the six home slots and the all-apps key are remapped
        // directly to each other.
        if (!weatherVisible) {
            host.remapSlot(130, anchorKey, "home_slot_0")
            var i = 0
            while (i < 6) {
                host.remapSlot(33, "home_slot_" + i, anchorKey)
                i++
            }
            host.remapSlot(33, allAppsKey, anchorKey)
            return
        }
        val topKey = findTopSlot(host)
        // Resolved exactly as in addWeatherClock, so the two mappings pair up: center goes with x
        // 700 and home_slot_2, and right goes with x 1304 and home_slot_4.
        val align = topKey?.weatherSlotAlign?.takeIf { it.isNotBlank() } ?: host.preferences.homeLayout().weatherClockAlign
        val destCol = when (align) {
            "center" -> "home_slot_2"
            "right" -> "home_slot_4"
            else -> "home_slot_0"
        }
        val recommendKey = "home_weather_clock"
        // With the card, the weather clock key sits between the anchor and the slot row, taking
        // the links the other branch gives the anchor.
        host.remapSlot(130, anchorKey, recommendKey)
        host.remapSlot(33, recommendKey, anchorKey)
        host.remapSlot(130, recommendKey, destCol)
        var i = 0
        while (i < 6) {
            host.remapSlot(33, "home_slot_" + i, recommendKey)
            i++
        }
        host.remapSlot(33, allAppsKey, recommendKey)
        host.bindSlotView(recommendKey, 17, true)
        host.bindSlotView(recommendKey, 66, true)
    }
}
