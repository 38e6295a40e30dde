/*
 * Base section that adds the top recommendation card when the stored "home_recommend_top" slot
 * carries an event flag. The card is rendered through RecommendationCardRenderer with freshly
 * loaded weather data, and clicks open the weather city picker. Because addCustomRects is
 * final, subclasses can't replace or drop this card.
 */
package app.home.recommend

import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

internal abstract class TopCardSection : HomeRecommendationSection() {
    final override fun addCustomRects(host: HomeRecommendationBinder) {
        val card = host.findSlotByKey("home_recommend_top")?.let { data ->
            if (CardLayoutBuilder.hasAnyEventFlag(data)) data else data.copy(cmsLocked = true)
        }

        // A missing slot, or one without an event flag, adds no card at all, so the weather load
        // is skipped too.
        if (card != null && CardLayoutBuilder.hasAnyEventFlag(card)) {
            val weatherData = host.loadWeatherInfo()
            host.card(
                "home_recommend_top",
                "RECOMMENDATION_TOP",
                1100,
                144,
                724,
                254,
                0,
            ) {
                // Existing children and the background are cleared before applyLayout builds new
                // content into the card.
                removeAllViews()
                background = null
                CardLayoutBuilder.resetFocusShadow(this)
                CardLayoutBuilder.setFocusedState(
                    this,
                    CardLayoutBuilder.isLightLayout(CardLayoutBuilder.resolveLayoutId(host, card)),
                )
                // The 724 by 254 size handed to the renderer is the same pair given to host.card
                // above.
                CardLayoutBuilder.applyLayout(
                    this,
                    host,
                    card,
                    724,
                    254,
                    weatherData,
                )
                setOnClickListener { host.activity.showWeatherCityPicker("home_recommend_top") }
            }
        }
    }

}
