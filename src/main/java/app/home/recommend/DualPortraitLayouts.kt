/*
 * Defines a home layout with a wide hero tile and two portrait recommendation tiles side by side.
 * Keys saved by other layouts are folded onto the two portrait keys, the three tiles are created
 * at fixed geometry, and directional focus is wired among them, the top row, the bottom slot row
 * and the all-apps entry. All view work is left to the host binder. The portrait keys created in
 * addDefaultSlots must match the ones bindLayout links, or focus moves land on tiles that don't
 * exist.
 */
package app.home.recommend

import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

internal object DualPortraitLayouts : RecommendationLayout {

    override fun getRecommendKey(): String? = null

    /**
     * Keys unknown to this layout are returned unchanged. For example, "home_recommend_top_right"
     * maps to the right tile, while "home_recommend_app_2" splits to "2" and also goes right.
     */
    override fun resolveStoredKey(storedKey: String): String {
        if (storedKey == "home_recommend_top" || storedKey == "home_recommend_left") {
            return "home_recommend_portrait_left"
        }

        if (storedKey == "home_recommend_right") {
            return "home_recommend_portrait_right"
        }

        // Any "right" after this prefix picks the right tile; every other top variant falls to the
        // left.
        if (storedKey.startsWith("home_recommend_top_")) {
            return if (storedKey.contains("right")) {
                "home_recommend_portrait_right"
            } else {
                "home_recommend_portrait_left"
            }
        }

        if (storedKey.startsWith("home_recommend_app_")) {
            // Positions 0 and 1 go left and 2 or more go right. A non-numeric tail such as
            // "home_recommend_app_x" parses to null, becomes 0 and goes left.
            val position = storedKey.substringAfterLast('_', storedKey).toIntOrNull() ?: 0
            return if (position > 1) "home_recommend_portrait_right" else "home_recommend_portrait_left"
        }

        return storedKey
    }

    override fun build(host: HomeRecommendationBinder) {
        // The first and third numbers step across the row: 96+840=936, 984+396=1380 and
        // 1428+396=1824, leaving a gap of 48 before each next tile. All three tiles share 144 and
        // 556.
        host.createTileWithDefaults(
            "home_hero",
            "DUAL_PORTRAIT_HERO",
            96,
            144,
            840,
            556,
        )
        // The default app keys are the same legacy keys that mapStoredKey folds onto each portrait
        // tile.
        host.createTileWithDefaults(
            "home_recommend_portrait_left",
            "DUAL_PORTRAIT_RECOMMENDATIONS",
            984,
            144,
            396,
            556,
            defaultAppKey = "home_recommend_top",
        )
        host.createTileWithDefaults(
            "home_recommend_portrait_right",
            "DUAL_PORTRAIT_RECOMMENDATIONS",
            1428,
            144,
            396,
            556,
            defaultAppKey = "home_recommend_right",
        )
    }

    override fun bindFocus(host: HomeRecommendationBinder) {
        // Focus directions: 17 left, 33 up, 66 right, 130 down.
        host.remapSlot(33, "home_hero", "home_top_0")
        host.remapSlot(66, "home_hero", "home_recommend_portrait_left")
        host.remapSlot(130, "home_hero", "home_slot_0")

        host.remapSlot(33, "home_recommend_portrait_left", "home_top_0")
        host.remapSlot(17, "home_recommend_portrait_left", "home_hero")
        host.remapSlot(66, "home_recommend_portrait_left", "home_recommend_portrait_right")
        host.remapSlot(130, "home_recommend_portrait_left", "home_slot_4")

        host.remapSlot(33, "home_recommend_portrait_right", "home_top_0")
        host.remapSlot(17, "home_recommend_portrait_right", "home_recommend_portrait_left")
        // This key is resolved once and reused as the target of down from the right tile and as
        // the source of up back to it, so the pair stays symmetric.
        val rightKey = host.resolveAllAppsKey()
        host.remapSlot(130, "home_recommend_portrait_right", rightKey)

        // Slots 0 to 3 go up to the hero, slot 4 to the left tile and slot 5 to the right. This
        // mirrors down from the hero to slot 0 and down from the left tile to slot 4.
        for (slotIndex in 0 until 4) {
            host.remapSlot(33, "home_slot_$slotIndex", "home_hero")
        }
        host.remapSlot(33, "home_slot_4", "home_recommend_portrait_left")
        host.remapSlot(33, "home_slot_5", "home_recommend_portrait_right")
        host.remapSlot(33, rightKey, "home_recommend_portrait_right")

        host.addTopRowDefaults("home_recommend_portrait_right")
        host.bindSlotView("home_recommend_portrait_right", mode = 66, skipContainerLookup = true)
    }
}
