/*
 * Defines a recommendation layout for the home screen with a large hero in the middle and two
 * tiles stacked in each side column. It also sets up D-pad focus between the tiles, the top row,
 * the shortcut slots and the all-apps entry. canonicalKey maps stored keys onto the five tile
 * keys, and registerDefaults and buildLayout both work on those same keys. Unlike the other focus
 * links, the hero's left and right targets are computed by lambdas passed to moveSlot rather than
 * fixed at build time.
 */
package app.home.recommend

import android.view.View
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

/**
 * "触控白板" (Touch Whiteboard) layout: a large hero in the middle with two tiles stacked on each side.
 */
internal object WhiteboardPreset : RecommendationLayout {
    override fun getRecommendKey(): String? = null

    /**
     * "home_recommend_bottom" joins the lower-left tile. Any other "home_recommend_" key, such as
     * "home_recommend_app_2", falls to the hero. Slot keys and "home_all_apps" are kept, and every
     * other key, such as "home_touch_0", also becomes the hero.
     */
    override fun resolveStoredKey(storedKey: String): String = when (storedKey) {
        "home_hero" -> "home_hero"
        "home_recommend_top", "home_recommend_top_left" -> "home_recommend_top"
        "home_recommend_left", "home_recommend_bottom" -> "home_recommend_left"
        "home_recommend_right", "home_recommend_top_right" -> "home_recommend_right"
        "home_recommend_app_0", "home_recommend_bottom_right" -> "home_recommend_app_0"
        else -> if (storedKey.startsWith("home_recommend_")) {
            "home_hero"
        } else {
            if (storedKey.startsWith("home_slot_")) storedKey
            else if (storedKey == "home_all_apps") storedKey
            else "home_hero"
        }
    }

    /**
     * Read as left, top, width and height, the left column ends at 96 + 332 = 428, and the hero
     * spans 460 to 1460 with 32 px gaps on both sides. The right column runs from 1492 to 1824.
     * The stacked tiles cover 144 to 398 and 446 to 700, so both columns share the hero's top and
     * bottom edges (144 + 556 = 700).
     */
    override fun build(host: HomeRecommendationBinder) {
        with(host) {
            // Left column.
            createTileWithDefaults("home_recommend_top", "TOUCH_WHITEBOARD", 96, 144, 332, 254)
            createTileWithDefaults("home_recommend_left", "TOUCH_WHITEBOARD", 96, 446, 332, 254)
            // Hero in the middle, with title and subtitle.
            createTileWithDefaults("home_hero", "TOUCH_WHITEBOARD", 460, 144, 1000, 556, "触控白板", "会议投屏与协同办公")
            // Right column.
            createTileWithDefaults("home_recommend_right", "TOUCH_WHITEBOARD", 1492, 144, 332, 254)
            createTileWithDefaults("home_recommend_app_0", "TOUCH_WHITEBOARD", 1492, 446, 332, 254)
        }
    }

    override fun bindFocus(host: HomeRecommendationBinder) {
        with(host) {
            // Left column.
            remapSlot(View.FOCUS_UP, "home_recommend_top", "home_top_0")
            remapSlot(View.FOCUS_DOWN, "home_recommend_top", "home_recommend_left")
            remapSlot(View.FOCUS_RIGHT, "home_recommend_top", "home_hero")
            remapSlot(View.FOCUS_UP, "home_recommend_left", "home_recommend_top")
            remapSlot(View.FOCUS_DOWN, "home_recommend_left", "home_slot_0")
            remapSlot(View.FOCUS_RIGHT, "home_recommend_left", "home_hero")

            // Hero.
            remapSlot(View.FOCUS_UP, "home_hero", "home_top_0")
            // Each lambda passes a zone name and one column tile to getZoneText, and moveSlot uses
            // the result as the target.
            remapSlotLazy("home_hero", View.FOCUS_LEFT) { getZoneText("WHITEBOARD_LEFT", "home_recommend_top") }
            remapSlotLazy("home_hero", View.FOCUS_RIGHT) { getZoneText("WHITEBOARD_RIGHT", "home_recommend_right") }
            // Down from the hero lands on slot 3, in the middle of the slot 2 to 4 range that
            // leads back up to the hero.
            remapSlot(View.FOCUS_DOWN, "home_hero", "home_slot_3")

            // Right column.
            remapSlot(View.FOCUS_UP, "home_recommend_right", "home_top_0")
            remapSlot(View.FOCUS_DOWN, "home_recommend_right", "home_recommend_app_0")
            remapSlot(View.FOCUS_LEFT, "home_recommend_right", "home_hero")
            remapSlot(View.FOCUS_UP, "home_recommend_app_0", "home_recommend_right")
            // The all-apps key is resolved once and reused for both the down and up links, so the
            // pair always matches.
            val allAppsKey = resolveAllAppsKey()
            remapSlot(View.FOCUS_DOWN, "home_recommend_app_0", allAppsKey)
            remapSlot(View.FOCUS_LEFT, "home_recommend_app_0", "home_hero")

            // Shortcut slots lead back up to the tile above them.
            remapSlot(View.FOCUS_UP, "home_slot_0", "home_recommend_left")
            remapSlot(View.FOCUS_UP, "home_slot_1", "home_recommend_left")
            for (i in 2 until 5) remapSlot(View.FOCUS_UP, "home_slot_$i", "home_hero")
            remapSlot(View.FOCUS_UP, "home_slot_5", "home_recommend_app_0")
            remapSlot(View.FOCUS_UP, allAppsKey, "home_recommend_app_0")

            // Only the outer edges of the side columns get these bindings; every inner edge leads
            // to the hero.
            bindSlotView("home_recommend_top", View.FOCUS_LEFT, skipContainerLookup = true)
            bindSlotView("home_recommend_left", View.FOCUS_LEFT, skipContainerLookup = true)
            bindSlotView("home_recommend_right", View.FOCUS_RIGHT, skipContainerLookup = true)
            bindSlotView("home_recommend_app_0", View.FOCUS_RIGHT, skipContainerLookup = true)

            // Two keys are passed here, the upper-right tile first and then the upper-left tile.
            addTopRowDefaults("home_recommend_right", "home_recommend_top")
        }
    }
}
