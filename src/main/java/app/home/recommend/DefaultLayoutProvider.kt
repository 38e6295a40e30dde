/*
 * Supplies the default home layout of a hero tile and four recommendation tiles:
 * createDefaultFrames places the five tiles, linkDefaultFocus sets which key each tile reaches
 * through remapSlot codes, and normalizeKey maps older stored keys onto these tiles. It reports no
 * default key. The all-apps key is fetched once and used on both ends of its link with
 * home_recommend_right.
 */
package app.home.recommend

import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

internal object DefaultLayoutProvider : HomeOpsBinding {

    override fun getRecommendKey(): String? {
        return null
    }

    override fun bindFocus(host: HomeRecommendationBinder) {
        // Each call maps one code from the first key to the second, grouped by source tile; most
        // pairs are set both ways, e.g. top_left reaches top_right with 66 and top_right returns
        // with 17.
        host.remapSlot(33, "home_hero", "home_top_0")
        host.remapSlot(66, "home_hero", "home_recommend_top_left")
        host.remapSlot(130, "home_hero", "home_slot_0")
        host.remapSlot(33, "home_recommend_top_left", "home_top_0")
        host.remapSlot(17, "home_recommend_top_left", "home_hero")
        host.remapSlot(66, "home_recommend_top_left", "home_recommend_top_right")
        host.remapSlot(130, "home_recommend_top_left", "home_recommend_left")
        host.remapSlot(33, "home_recommend_top_right", "home_top_0")
        host.remapSlot(17, "home_recommend_top_right", "home_recommend_top_left")
        host.remapSlot(130, "home_recommend_top_right", "home_recommend_right")
        host.remapSlot(33, "home_recommend_left", "home_recommend_top_left")
        host.remapSlot(17, "home_recommend_left", "home_hero")
        host.remapSlot(66, "home_recommend_left", "home_recommend_right")
        host.remapSlot(130, "home_recommend_left", "home_slot_4")
        host.remapSlot(33, "home_recommend_right", "home_recommend_top_right")
        host.remapSlot(17, "home_recommend_right", "home_recommend_left")
        val allApps = host.resolveAllAppsKey()
        host.remapSlot(130, "home_recommend_right", allApps)
        // home_slot_0 to home_slot_3 all send code 33 to the hero, while slots 4 and 5 send it to
        // the left and right recommendation tiles.
        for (index in 0 until 4) {
            host.remapSlot(33, "home_slot_$index", "home_hero")
        }
        host.remapSlot(33, "home_slot_4", "home_recommend_left")
        host.remapSlot(33, "home_slot_5", "home_recommend_right")
        host.remapSlot(33, allApps, "home_recommend_right")
        host.addTopRowDefaults("home_recommend_top_right")
        host.bindSlotView("home_recommend_right", 66, true)
    }

    override fun resolveStoredKey(storedKey: String): String {
        val key = if (storedKey == "home_recommend_top") {
            "home_recommend_top_left"
        } else if (storedKey.startsWith("home_recommend_app_")) {
            // The number after the last underscore picks the tile: _0 and _1 map to
            // home_recommend_left, _2 and higher to home_recommend_right, and a non-numeric suffix
            // counts as 0 and goes left.
            val suffix = storedKey.substringAfterLast('_', storedKey)
            val legacyIndex = suffix.toIntOrNull() ?: 0
            if (legacyIndex <= 1) "home_recommend_left" else "home_recommend_right"
        } else {
            storedKey
        }
        return key
    }

    override fun build(host: HomeRecommendationBinder) {
        // Only key, label and four numbers differ between calls; the recommendation tiles share
        // 338 and 254, sit at 1100 or 1486 with 144 or 446, and the hero's 96 plus 956 ends 48
        // short of 1100.
        HomeRecommendationBinder.createTileWithDefaults(host, "home_hero", "HERO", 96, 144, 956, 556)
        HomeRecommendationBinder.createTileWithDefaults(host, "home_recommend_top_left", "RECOMMENDATIONS", 1100, 144, 338, 254)
        HomeRecommendationBinder.createTileWithDefaults(host, "home_recommend_top_right", "RECOMMENDATIONS", 1486, 144, 338, 254)
        HomeRecommendationBinder.createTileWithDefaults(host, "home_recommend_left", "RECOMMENDATIONS", 1100, 446, 338, 254)
        HomeRecommendationBinder.createTileWithDefaults(host, "home_recommend_right", "RECOMMENDATIONS", 1486, 446, 338, 254)
    }
}
