/*
 * Supplies the slot-based home layout and resolves which home key a stored focus key should land
 * on. linkDefaultFocus chains home_slot_0 through home_slot_5 and the all-apps key with paired
 * codes 66 and 17, and points all-apps code 33 at the weather clock when visible or home_top_0
 * otherwise. findActiveSlot and resolveStoredKey take a presence check, so they work against
 * whatever keys currently exist.
 */
package app.home.recommend

import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

internal object HomeSlotResolver : HomeOpsBinding {

    override fun getRecommendKey(): String? {
        return "home_slot_0"
    }

    override fun bindFocus(host: HomeRecommendationBinder) {
        WeatherClockHelper.arrangeHomeSlots(host)
        val allApps = host.resolveAllAppsKey()
        var index = 0
        // Indexes 0 to 4 link each slot to the next and back, covering home_slot_0 to home_slot_5.
        while (index < 5) {
            val key = "home_slot_$index"
            val next = "home_slot_${index + 1}"
            host.remapSlot(66, key, next)
            host.remapSlot(17, next, key)
            index++
        }
        host.remapSlot(66, "home_slot_5", allApps)
        host.remapSlot(17, allApps, "home_slot_5")
        val weatherClockVisible = WeatherClockHelper.isWeatherClockVisible(host, host.loadWeatherInfo())
        if (weatherClockVisible) {
            host.remapSlot(33, allApps, "home_weather_clock")
        } else {
            host.remapSlot(33, allApps, "home_top_0")
        }
        host.populateTopRow(
            null,
            if (WeatherClockHelper.isWeatherClockVisible(host, host.loadWeatherInfo())) "home_weather_clock" else null,
            "home_slot_0",
            allApps,
            "home_top_7",
        )
    }

    /**
     * Probes slots 0 to 20; all-apps wins unless a slot above 6 exists, so slots 0 to 5 plus
     * all-apps give home_all_apps while a home_slot_8 gives home_slot_8. With no slot, the highest
     * minimal_dock_ key from 6 down is used, else null.
     */
    fun findActiveSlot(hasKey: (String) -> Boolean): String? {
        // Last home slot that is present wins
        var active = null as Int?
        for (index in 0..20) {
            if (hasKey("home_slot_" + index)) {
                active = index
            }
        }

        if (hasKey("home_all_apps") && (active == null || active <= 6)) {
            return "home_all_apps"
        }
        if (active != null) {
            return "home_slot_" + active
        }

        var slot: Int? = null
        for (dockIndex in 6 downTo 0) {
            if (hasKey("minimal_dock_" + dockIndex)) {
                slot = dockIndex
                break
            }
        }
        return if (slot != null) "minimal_dock_" + slot else null
    }

    fun resolveStoredKey(storedKey: String?, hasKey: (String) -> Boolean): String? {
        // home_all_apps and home_slot_6 always move to the active slot when one exists; other slot
        // or dock keys move only when missing, and other keys stay unchanged.
        if (storedKey == null || storedKey.isBlank()) return storedKey
        val active = findActiveSlot(hasKey)
        if (storedKey == "home_all_apps" || storedKey == "home_slot_6") {
            return active ?: storedKey
        }
        val shouldFallback = (storedKey.startsWith("home_slot_")
            || storedKey == "home_all_apps"
            || storedKey.startsWith("minimal_dock_")) && !hasKey(storedKey)
        return if (shouldFallback && active != null) active else storedKey
    }

    override fun resolveStoredKey(storedKey: String): String {
        // Recommendation-layout keys, shortcut_0 and home_grid_ keys collapse to home_slot_0;
        // home_top_weather becomes home_weather_clock.
        return if (storedKey == "home_hero" || storedKey.startsWith("home_recommend_") || storedKey == "shortcut_0") {
            "home_slot_0"
        } else if (storedKey == "home_weather_clock" || storedKey == "home_top_weather") {
            "home_weather_clock"
        } else if (storedKey == "home_slot_6" || storedKey == "home_all_apps") {
            storedKey
        } else {
            if (storedKey.startsWith("home_grid_")) "home_slot_0" else storedKey
        }
    }

    override fun build(host: HomeRecommendationBinder) {
        WeatherClockHelper.addWeatherClock(host)
    }
}
