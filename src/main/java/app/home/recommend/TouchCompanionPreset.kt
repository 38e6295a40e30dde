/*
 * Defines a recommendation layout for the home screen: one wide hero above a row of four equal
 * tiles. It also wires D-pad focus between these tiles, the top row, the shortcut slots below them
 * and the all-apps entry. canonicalKey folds older or alternate stored keys onto the five keys
 * this layout uses. registerDefaults creates tiles under those five keys, and buildLayout remaps
 * focus using the same keys, so a key renamed in one method must be renamed in all three.
 */
package app.home.recommend

import android.view.View
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

/**
 * Touch companion layout: a wide hero across the top and four recommendation tiles below it.
 */
internal object TouchCompanionPreset : RecommendationLayout {
    override fun getRecommendKey(): String? = null

    /**
     * Each stored key maps onto one of the five tile keys, and the "home_touch_0" to
     * "home_touch_3" keys map in tile order. Any other "home_recommend_app_N" collapses onto the
     * last tile, so "home_recommend_app_3" becomes "home_recommend_app_0". Keys outside these
     * groups, such as "home_slot_2", are returned unchanged.
     */
    override fun resolveStoredKey(storedKey: String): String = when (storedKey) {
        "home_hero" -> "home_hero"
        "home_recommend_top", "home_recommend_top_left", "home_touch_0" -> "home_recommend_top"
        "home_recommend_left", "home_recommend_portrait_0", "home_touch_1" -> "home_recommend_left"
        "home_recommend_right", "home_recommend_portrait_1", "home_touch_2" -> "home_recommend_right"
        "home_recommend_app_0", "home_recommend_top_right", "home_touch_3" -> "home_recommend_app_0"
        else -> if (storedKey.startsWith("home_recommend_app_")) "home_recommend_app_0" else storedKey
    }

    /**
     * The numbers line up as left, top, width and height. The hero spans 96 to 96 + 1728 = 1824.
     * The 396-wide tiles step by 444 (396 plus a 48 gap), so the last one ends at 1428 + 396 =
     * 1824, flush with the hero. The row starts at 446, just below the hero's bottom edge at 144 +
     * 276 = 420.
     */
    override fun build(host: HomeRecommendationBinder) {
        with(host) {
            // Wide hero across the top.
            createTileWithDefaults("home_hero", "TOUCH_COMPANION_HERO", 96, 144, 1728, 276)
            // Four equal recommendation tiles below the hero.
            createTileWithDefaults("home_recommend_top", "TOUCH_COMPANION_RECOMMENDATIONS", 96, 446, 396, 254)
            createTileWithDefaults("home_recommend_left", "TOUCH_COMPANION_RECOMMENDATIONS", 540, 446, 396, 254)
            createTileWithDefaults("home_recommend_right", "TOUCH_COMPANION_RECOMMENDATIONS", 984, 446, 396, 254)
            createTileWithDefaults("home_recommend_app_0", "TOUCH_COMPANION_RECOMMENDATIONS", 1428, 446, 396, 254)
        }
    }

    override fun bindFocus(host: HomeRecommendationBinder) {
        // Up from the hero leaves the layout for the first top-row key, and down enters the first
        // tile of the row.
        host.remapSlot(View.FOCUS_UP, "home_hero", "home_top_0")
        host.remapSlot(View.FOCUS_DOWN, "home_hero", "home_recommend_top")
        host.bindSlotView("home_hero", View.FOCUS_LEFT, skipContainerLookup = true)
        host.bindSlotView("home_hero", View.FOCUS_RIGHT, skipContainerLookup = true)

        // Recommendation row: up to the hero, left/right between neighbours.
        host.remapSlot(View.FOCUS_UP, "home_recommend_top", "home_hero")
        host.remapSlot(View.FOCUS_UP, "home_recommend_left", "home_hero")
        host.remapSlot(View.FOCUS_UP, "home_recommend_right", "home_hero")
        host.remapSlot(View.FOCUS_UP, "home_recommend_app_0", "home_hero")
        // Left and right links form an open chain across the four tiles with no wrap-around. Only
        // the two outer edges are handled separately, further down.
        host.remapSlot(View.FOCUS_RIGHT, "home_recommend_top", "home_recommend_left")
        host.remapSlot(View.FOCUS_LEFT, "home_recommend_left", "home_recommend_top")
        host.remapSlot(View.FOCUS_RIGHT, "home_recommend_left", "home_recommend_right")
        host.remapSlot(View.FOCUS_LEFT, "home_recommend_right", "home_recommend_left")
        host.remapSlot(View.FOCUS_RIGHT, "home_recommend_right", "home_recommend_app_0")
        host.remapSlot(View.FOCUS_LEFT, "home_recommend_app_0", "home_recommend_right")

        // Down from each tile into the shortcut slots.
        host.remapSlot(View.FOCUS_DOWN, "home_recommend_top", "home_slot_0")
        // The tiles go down to slots 0, 2, 4 and 5, which fall inside the up-mapped groups below.
        // Down and then up therefore returns to the same tile, for example left tile, then slot 2,
        // then back to the left tile. Slots 1 and 3 are reached only sideways.
        host.remapSlot(View.FOCUS_DOWN, "home_recommend_left", "home_slot_2")
        host.remapSlot(View.FOCUS_DOWN, "home_recommend_right", "home_slot_4")
        host.remapSlot(View.FOCUS_DOWN, "home_recommend_app_0", "home_slot_5")

        // Shortcut slots lead back up to the tile above them.
        for (i in 0 until 2) host.remapSlot(View.FOCUS_UP, "home_slot_$i", "home_recommend_top")
        for (i in 2 until 4) host.remapSlot(View.FOCUS_UP, "home_slot_$i", "home_recommend_left")
        host.remapSlot(View.FOCUS_UP, "home_slot_4", "home_recommend_right")
        host.remapSlot(View.FOCUS_UP, "home_slot_5", "home_recommend_app_0")

        // The all-apps key is resolved at build time, and up from it lands on the rightmost tile.
        host.remapSlot(View.FOCUS_UP, host.resolveAllAppsKey(), "home_recommend_app_0")

        // Only the leftmost tile's left edge and the rightmost tile's right edge get this binding;
        // the inner edges were remapped above.
        host.bindSlotView("home_recommend_top", View.FOCUS_LEFT, skipContainerLookup = true)
        host.bindSlotView("home_recommend_app_0", View.FOCUS_RIGHT, skipContainerLookup = true)

        // The rightmost tile is the key handed to the top-row defaults.
        host.addTopRowDefaults("home_recommend_app_0")
    }
}
