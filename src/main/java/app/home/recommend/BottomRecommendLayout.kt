/*
 * Places one bottom recommendation tile on the home screen and wires its focus neighbours. If a
 * left or right recommendation slot already exists, it defers to TopCardSection instead. Each
 * override checks for those slots, so the two-slot and single-tile cases never mix.
 */
package app.home.recommend

import android.view.View
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

/**
 * 主页推荐应用"底部推荐"布局
 */
internal object BottomRecommendLayout : TopCardSection() {
    override val leftKey: String = "home_recommend_bottom"
    override val rightKey: String = "home_recommend_bottom"
    override val bottomKey: String = "RECOMMENDATION_BOTTOM"

    override fun addRecommendationRects(host: HomeRecommendationBinder) {
        // If either side slot exists, the superclass rectangles are kept and no bottom tile is
        // made. Otherwise one tile is added at top 1100 and left 446, sized 724 by 254.
        if (host.findSlotByKey("home_recommend_left") != null || host.findSlotByKey("home_recommend_right") != null) {
            super.addRecommendationRects(host)
            return
        }
        host.createTileWithDefaults(
            key = "home_recommend_bottom",
            source = "RECOMMENDATION_BOTTOM",
            x = 1100,
            y = 446,
            width = 724,
            height = 254,
            title = "影视精选",
            subtitle = "热播推荐",
        )
    }

    override fun mapToSlotKey(key: String): String {
        return when {
            key == "home_recommend_bottom" -> "home_recommend_bottom"
            key == "home_recommend_left" || key == "home_recommend_right" -> key
            // Numbered app keys split by their trailing number. home_recommend_app_1 goes left and
            // home_recommend_app_2 goes right. A suffix that is not a number parses to 0 and goes
            // left.
            key.startsWith("home_recommend_app_") -> {
                val idx = key.substringAfterLast('_').toIntOrNull() ?: 0
                if (idx <= 1) "home_recommend_left" else "home_recommend_right"
            }
            key.startsWith("home_recommend_portrait_") -> "home_recommend_bottom"
            else -> key
        }
    }

    override fun linkNeighbours(host: HomeRecommendationBinder) {
        // When side slots are present, the superclass links are kept and only home_recommend_right
        // gets a touch-mode FOCUS_RIGHT binding.
        if (host.findSlotByKey("home_recommend_left") != null || host.findSlotByKey("home_recommend_right") != null) {
            super.linkNeighbours(host)
            host.bindSlotView(
                "home_recommend_right",
                View.FOCUS_RIGHT,
                skipContainerLookup = true,
            )
            return
        }
        // In the single-tile case, the tile's up, left and down moves go to home_recommend_top,
        // home_hero and home_slot_4.
        host.remapSlot(View.FOCUS_UP, "home_recommend_bottom", "home_recommend_top")
        host.remapSlot(View.FOCUS_LEFT, "home_recommend_bottom", "home_hero")
        host.remapSlot(View.FOCUS_DOWN, "home_recommend_bottom", "home_slot_4")
        host.bindSlotView(
            "home_recommend_bottom",
            View.FOCUS_RIGHT,
            skipContainerLookup = true,
        )
        host.addTopRowDefaults(
            bottomFallback = "home_recommend_bottom",
        )
        // home_slot_0 to home_slot_3 go up to home_hero. home_slot_4, home_slot_5 and the all-apps
        // key go up to the bottom tile.
        for (index in 0 until 4) {
            host.remapSlot(View.FOCUS_UP, "home_slot_" + index, "home_hero")
        }
        host.remapSlot(View.FOCUS_UP, "home_slot_4", "home_recommend_bottom")
        host.remapSlot(View.FOCUS_UP, "home_slot_5", "home_recommend_bottom")
        host.remapSlot(
            View.FOCUS_UP,
            host.resolveAllAppsKey(),
            "home_recommend_bottom",
        )
    }

    override fun resolveDefaultKey(host: HomeRecommendationBinder): String {
        // Prefers the bottom tile, then the left slot, whichever has a focus node. If neither has
        // one, firstEnabledKey decides.
        return listOf(
            "home_recommend_bottom",
            "home_recommend_left",
        ).firstOrNull { host.hasFocusNode(it) } ?: firstEnabledKey(host)
    }
}
