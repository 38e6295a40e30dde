/*
 * Supplies the fixed hero and recommendation-top tiles, both at y 144; the hero's right edge at 96
 * + 956 = 1052 leaves a 48 px gap before x 1100.
 */
package app.home.recommend

import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

internal object HomeCardLayouts : HomeRecommendationSection() {
    override fun addHeroRect(host: HomeRecommendationBinder) {
        HomeRecommendationBinder.createFixedTile(
            host = host,
            key = "home_hero",
            id = "HERO",
            x = 96,
            y = 144,
            width = 956,
            height = 556,
            pillVisible = host.heroPillVisible(),
        )
    }

    override fun addCustomRects(host: HomeRecommendationBinder) {
        // This key is the one WeatherClockHelper.findTopSlot looks up first.
        HomeRecommendationBinder.createFixedTile(
            host = host,
            key = "home_recommend_top",
            id = "RECOMMENDATION_TOP",
            x = 1100,
            y = 144,
            width = 724,
            height = 254,
        )
    }
}
