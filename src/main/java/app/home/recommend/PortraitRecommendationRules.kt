/*
 * Describes the five-tile portrait layout: home_hero followed by home_recommend_portrait_0 to 3 in
 * one row. normalizeKey folds keys saved by other layouts onto these five tiles, so a stored
 * choice always maps to a key. addPortraitTiles places the tiles, and linkPortraitSlots wires
 * D-pad focus between the tiles, the top row and the slot row below.
 */
package app.home.recommend

import android.view.View
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

/** Portrait layout: hero on the far left, followed by four portrait recommendation tiles. */
object PortraitRecommendationRules : HomeOpsBinding {

    /**
     * Null, so this layout supplies no fallback key.
     */
    override fun getRecommendKey(): String? = null

    /**
     * Exact keys are matched first, then prefix rules. portrait_4 has no tile of its own and
     * shares portrait_3, so two stored keys can land on one tile.
     */
    override fun resolveStoredKey(storedKey: String): String = when (storedKey) {
        "home_hero" -> "home_hero"
        "home_recommend_portrait_0" -> "home_recommend_portrait_0"
        "home_recommend_portrait_1" -> "home_recommend_portrait_1"
        "home_recommend_portrait_2" -> "home_recommend_portrait_2"
        "home_recommend_portrait_3", "home_recommend_portrait_4" -> "home_recommend_portrait_3"
        // Keys of other layouts map onto one of the portrait tiles.
        "home_hero_sub", "home_recommend_top", "home_recommend_portrait_left" -> "home_recommend_portrait_0"
        "home_recommend_left" -> "home_recommend_portrait_1"
        "home_recommend_right", "home_recommend_portrait_right" -> "home_recommend_portrait_3"
        else -> when {
            // Any key with this prefix, whatever follows it, goes to the first portrait tile.
            storedKey.startsWith("home_recommend_top_") -> "home_recommend_portrait_0"
            storedKey.startsWith("home_recommend_app_") -> {
                // Parses the text after the last underscore, so app_2 gives portrait_2 and app_7
                // gives portrait_3, while a non-numeric or negative tail ends at portrait_0.
                val index = storedKey.substringAfterLast('_').toIntOrNull() ?: 0
                when {
                    index <= 0 -> "home_recommend_portrait_0"
                    index == 1 -> "home_recommend_portrait_1"
                    index == 2 -> "home_recommend_portrait_2"
                    else -> "home_recommend_portrait_3"
                }
            }
            else -> storedKey
        }
    }

    /**
     * All five tiles share the operation key and the last three numbers, while the first number
     * steps by 352, from 96 to 1504.
     */
    override fun build(host: HomeRecommendationBinder) {
        HomeRecommendationBinder.createTileWithDefaults(host, "home_hero", "PENTA_PORTRAIT_RECOMMENDATIONS", 96, 144, 320, 556)
        HomeRecommendationBinder.createTileWithDefaults(host, "home_recommend_portrait_0", "PENTA_PORTRAIT_RECOMMENDATIONS", 448, 144, 320, 556)
        HomeRecommendationBinder.createTileWithDefaults(host, "home_recommend_portrait_1", "PENTA_PORTRAIT_RECOMMENDATIONS", 800, 144, 320, 556)
        HomeRecommendationBinder.createTileWithDefaults(host, "home_recommend_portrait_2", "PENTA_PORTRAIT_RECOMMENDATIONS", 1152, 144, 320, 556)
        HomeRecommendationBinder.createTileWithDefaults(host, "home_recommend_portrait_3", "PENTA_PORTRAIT_RECOMMENDATIONS", 1504, 144, 320, 556)
    }

    override fun bindFocus(host: HomeRecommendationBinder) {
        host.remapSlot(View.FOCUS_UP, "home_hero", "home_top_0")
        host.remapSlot(View.FOCUS_RIGHT, "home_hero", "home_recommend_portrait_0")
        host.remapSlot(View.FOCUS_DOWN, "home_hero", "home_slot_0")
        host.bindSlotView("home_hero", View.FOCUS_LEFT, true)

        host.remapSlot(View.FOCUS_UP, "home_recommend_portrait_0", "home_top_0")
        host.remapSlot(View.FOCUS_LEFT, "home_recommend_portrait_0", "home_hero")
        host.remapSlot(View.FOCUS_RIGHT, "home_recommend_portrait_0", "home_recommend_portrait_1")
        // Down routes skip two slots: portrait tile i goes to home_slot_(i+2). This matches the up
        // routes at the end, where slots 0 and 1 go up to the hero.
        host.remapSlot(View.FOCUS_DOWN, "home_recommend_portrait_0", "home_slot_2")
        host.remapSlot(View.FOCUS_UP, "home_recommend_portrait_1", "home_top_0")
        host.remapSlot(View.FOCUS_LEFT, "home_recommend_portrait_1", "home_recommend_portrait_0")
        host.remapSlot(View.FOCUS_RIGHT, "home_recommend_portrait_1", "home_recommend_portrait_2")
        host.remapSlot(View.FOCUS_DOWN, "home_recommend_portrait_1", "home_slot_3")
        host.remapSlot(View.FOCUS_UP, "home_recommend_portrait_2", "home_top_0")
        host.remapSlot(View.FOCUS_LEFT, "home_recommend_portrait_2", "home_recommend_portrait_1")
        host.remapSlot(View.FOCUS_RIGHT, "home_recommend_portrait_2", "home_recommend_portrait_3")
        host.remapSlot(View.FOCUS_DOWN, "home_recommend_portrait_2", "home_slot_4")
        host.remapSlot(View.FOCUS_UP, "home_recommend_portrait_3", "home_top_0")
        host.remapSlot(View.FOCUS_LEFT, "home_recommend_portrait_3", "home_recommend_portrait_2")
        // Slot below the right-most tile, as resolved by the host.
        val rightApp = host.resolveAllAppsKey()
        // Down from the last tile goes to the host-resolved slot rather than home_slot_5, although
        // home_slot_5 still routes up to this tile.
        host.remapSlot(View.FOCUS_DOWN, "home_recommend_portrait_3", rightApp)
        host.bindSlotView("home_recommend_portrait_3", View.FOCUS_RIGHT, true)
        host.addTopRowDefaults("home_recommend_portrait_3")

        // The first two slots move up to the hero; the others to the tile above them.
        for (i in 0 until 2) host.remapSlot(View.FOCUS_UP, "home_slot_$i", "home_hero")
        host.remapSlot(View.FOCUS_UP, "home_slot_2", "home_recommend_portrait_0")
        host.remapSlot(View.FOCUS_UP, "home_slot_3", "home_recommend_portrait_1")
        host.remapSlot(View.FOCUS_UP, "home_slot_4", "home_recommend_portrait_2")
        host.remapSlot(View.FOCUS_UP, "home_slot_5", "home_recommend_portrait_3")
        // Pairs with the down route from the last tile, so focus can move both ways between it and
        // the host-resolved slot.
        host.remapSlot(View.FOCUS_UP, rightApp, "home_recommend_portrait_3")
    }

}
