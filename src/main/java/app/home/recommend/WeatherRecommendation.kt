/*
 * Lays out four recommendation app tiles beside a weather hero card, building the tiles through
 * HomeRecommendationSection.buildTiles and wiring focus between them. mapToSlotKey moves the legacy
 * left and right keys onto the first and last app tiles.
 */
package app.home.recommend

import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

/** Four recommendation apps alongside a weather hero widget. */
internal object WeatherRecommendation : TopCardSection() {

    override val leftKey: String get() = "home_recommend_app_0"
    override val rightKey: String get() = "home_recommend_app_3"
    override val bottomKey: String get() = "WEATHER_RECOMMENDATION_APPS"

    override fun mapToSlotKey(slot: String): String = when (slot) {
        "home_recommend_left" -> "home_recommend_app_0"
        "home_recommend_right" -> "home_recommend_app_3"
        else -> slot
    }

    override fun addRecommendationRects(host: HomeRecommendationBinder) {
        HomeRecommendationSection.buildTiles(host, "WEATHER_RECOMMENDATION_APPS")
    }

    override fun linkNeighbours(host: HomeRecommendationBinder) {
        // Each tile links 33 to home_recommend_top. Its 17 link goes to its left neighbour, or to
        // the hero for the first tile. Its 66 link goes to the next tile, except for the last.
        for (index in 0 until 4) {
            val slot = "home_recommend_app_$index"
            host.remapSlot(33, slot, "home_recommend_top")
            if (index == 0) {
                host.remapSlot(17, slot, "home_hero")
            } else {
                host.remapSlot(17, slot, "home_recommend_app_${index - 1}")
            }
            if (index < 3) {
                host.remapSlot(66, slot, "home_recommend_app_${index + 1}")
            }
        }
        // Tiles 0 and 1 both use home_slot_4 as their 130 target, but home_slot_4 returns only to
        // tile 0 and home_slot_5 to tile 2. Going down and then up from tile 1 therefore lands on
        // tile 0.
        host.remapSlot(130, "home_recommend_app_0", "home_slot_4")
        host.remapSlot(130, "home_recommend_app_1", "home_slot_4")
        host.remapSlot(130, "home_recommend_app_2", "home_slot_5")
        val rowMax = host.resolveAllAppsKey()
        host.remapSlot(130, "home_recommend_app_3", rowMax)
        for (offset in 0 until 4) {
            host.remapSlot(33, "home_slot_$offset", "home_hero")
        }
        host.remapSlot(33, "home_slot_4", "home_recommend_app_0")
        host.remapSlot(33, "home_slot_5", "home_recommend_app_2")
        host.remapSlot(33, rowMax, "home_recommend_app_3")
    }
}
