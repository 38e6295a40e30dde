/*
 * Defines a home layout of one wide hero tile followed by three portrait tiles in a row.
 * defineLayout wires focus moves between slots with remapSlot(code, from, to), and defineSlotSpecs
 * creates the four tiles. mapLegacyKey redirects keys saved under older recommendation layouts
 * onto the three portrait slots.
 */
package app.home.recommend

import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

/** Hero tile with three portrait recommendation tiles to its right. */
object TriplePortraitRecommendation : HomeOpsBinding {

    override fun bindFocus(host: HomeRecommendationBinder) {
        // Each top tile links 33 to home_top_0, 17 to the tile on its left (the hero has none), 66
        // to the next tile and 130 into the lower row.
        host.remapSlot(33, "home_hero", "home_top_0")
        host.remapSlot(66, "home_hero", "home_recommend_portrait_0")
        host.remapSlot(130, "home_hero", "home_slot_1")

        host.remapSlot(33, "home_recommend_portrait_0", "home_top_0")
        host.remapSlot(17, "home_recommend_portrait_0", "home_hero")
        host.remapSlot(66, "home_recommend_portrait_0", "home_recommend_portrait_1")
        host.remapSlot(130, "home_recommend_portrait_0", "home_slot_3")

        host.remapSlot(33, "home_recommend_portrait_1", "home_top_0")
        host.remapSlot(17, "home_recommend_portrait_1", "home_recommend_portrait_0")
        host.remapSlot(66, "home_recommend_portrait_1", "home_recommend_portrait_2")
        host.remapSlot(130, "home_recommend_portrait_1", "home_slot_4")

        host.remapSlot(33, "home_recommend_portrait_2", "home_top_0")
        host.remapSlot(17, "home_recommend_portrait_2", "home_recommend_portrait_1")
        // The last tile's 130 link goes to the all-apps key rather than home_slot_5. rowMax's 33
        // link below returns to that tile, so the two form a pair.
        val rowMax = host.resolveAllAppsKey()
        host.remapSlot(130, "home_recommend_portrait_2", rowMax)

        // Slots below move focus up to the tile above them
        for (offset in 0 until 2) {
            host.remapSlot(33, "home_slot_$offset", "home_hero")
        }
        // Upward links are not the reverse of the 130 links. Slots 0 and 1 reach the hero and
        // slots 2 and 3 reach the first portrait tile, while the hero goes down to home_slot_1 and
        // the first portrait tile to home_slot_3.
        for (offset in 2 until 4) {
            host.remapSlot(33, "home_slot_$offset", "home_recommend_portrait_0")
        }
        host.remapSlot(33, "home_slot_4", "home_recommend_portrait_1")
        host.remapSlot(33, "home_slot_5", "home_recommend_portrait_2")
        host.remapSlot(33, rowMax, "home_recommend_portrait_2")

        host.addTopRowDefaults("home_recommend_portrait_2")
        // Only the last portrait tile gets a code-66 view binding, and it has wrap enabled.
        host.bindSlotView("home_recommend_portrait_2", 66, skipContainerLookup = true)
    }

    override fun build(host: HomeRecommendationBinder) {
        // All four tiles share 144 and 556. The third and fifth arguments step so that 96 + 640,
        // 768 + 330 and 1130 + 330 each leave 32 before the next tile's third argument.
        host.createTileWithDefaults(
            "home_hero",
            "TRIPLE_PORTRAIT_HERO",
            96,
            144,
            640,
            556,
        )
        host.createTileWithDefaults(
            "home_recommend_portrait_0",
            "TRIPLE_PORTRAIT_RECOMMENDATIONS",
            768,
            144,
            330,
            556,
        )
        host.createTileWithDefaults(
            "home_recommend_portrait_1",
            "TRIPLE_PORTRAIT_RECOMMENDATIONS",
            1130,
            144,
            330,
            556,
        )
        host.createTileWithDefaults(
            "home_recommend_portrait_2",
            "TRIPLE_PORTRAIT_RECOMMENDATIONS",
            1492,
            144,
            330,
            556,
        )
    }

    /**
     * Keys matching no rule are returned unchanged, so current keys pass straight through.
     */
    override fun resolveStoredKey(legacyKey: String): String? = when {
        legacyKey == "home_recommend_right" ||
            legacyKey == "home_recommend_portrait_right" -> "home_recommend_portrait_2"
        legacyKey == "home_recommend_left" -> "home_recommend_portrait_1"
        legacyKey == "home_recommend_top" ||
            legacyKey == "home_recommend_portrait_left" -> "home_recommend_portrait_0"
        legacyKey.startsWith("home_recommend_top_") -> "home_recommend_portrait_0"
        legacyKey.startsWith("home_recommend_app_") -> {
            // A non-numeric suffix counts as 0. Example: home_recommend_app_1 maps to portrait 0,
            // app_2 to portrait 1, and app_3 or higher to portrait 2.
            val idx = legacyKey.substringAfterLast('_').toIntOrNull() ?: 0
            when {
                idx <= 1 -> "home_recommend_portrait_0"
                idx <= 2 -> "home_recommend_portrait_1"
                else -> "home_recommend_portrait_2"
            }
        }
        else -> legacyKey
    }

    override fun getRecommendKey(): String? = null
}
