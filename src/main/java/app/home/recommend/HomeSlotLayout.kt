/*
 * Describes a home layout with one row of four portrait tiles, the hero plus three
 * recommendations, and wires D-pad focus around that row. registerPortraitSlots creates the tiles
 * on the host. normalizeSlotKey folds older stored keys onto the four current ones.
 * registerLayoutRules links the row to the top row and to the bottom home_slot_ entries. All of
 * them act only through the host passed in and keep no state of their own.
 */
package app.home.recommend

import android.view.View
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

internal object HomeSlotLayout : HomeOpsBinding {
    override fun build(host: HomeRecommendationBinder) {
        // Each tile is 408 wide with a 32 gap, so x steps by 440: 96, 536, 976, 1416. The last
        // tile ends at 1824.
        host.createTileWithDefaults(
            key = "home_hero",
            source = "QUAD_PORTRAIT_RECOMMENDATIONS",
            x = 96,
            y = 144,
            width = 408,
            height = 556,
        )
        host.createTileWithDefaults(
            key = "home_recommend_portrait_0",
            source = "QUAD_PORTRAIT_RECOMMENDATIONS",
            x = 536,
            y = 144,
            width = 408,
            height = 556,
        )
        host.createTileWithDefaults(
            key = "home_recommend_portrait_1",
            source = "QUAD_PORTRAIT_RECOMMENDATIONS",
            x = 976,
            y = 144,
            width = 408,
            height = 556,
        )
        host.createTileWithDefaults(
            key = "home_recommend_portrait_2",
            source = "QUAD_PORTRAIT_RECOMMENDATIONS",
            x = 1416,
            y = 144,
            width = 408,
            height = 556,
        )
    }

    /**
     * Always null for this layout.
     */
    override fun getRecommendKey(): String? = null

    override fun resolveStoredKey(storedKey: String): String {
        // Exact matches are checked before the prefix rules, so their order matters.
        // "home_recommend_top_left" reaches portrait 1 here, while any other "home_recommend_top_"
        // key falls to portrait 0 below. Unknown keys come back unchanged.
        return when {
            storedKey == "home_hero" -> "home_hero"
            storedKey == "home_recommend_portrait_0" || storedKey == "home_recommend_top" -> {
                "home_recommend_portrait_0"
            }
            storedKey == "home_recommend_portrait_1" ||
                storedKey == "home_recommend_left" ||
                storedKey == "home_recommend_top_left" -> {
                "home_recommend_portrait_1"
            }
            storedKey == "home_recommend_portrait_2" ||
                storedKey == "home_recommend_portrait_3" ||
                storedKey == "home_recommend_right" ||
                storedKey == "home_recommend_top_right" -> "home_recommend_portrait_2"
            storedKey == "home_hero_sub" || storedKey == "home_recommend_portrait_left" -> {
                "home_recommend_portrait_0"
            }
            storedKey.startsWith("home_recommend_top_") -> "home_recommend_portrait_0"
            storedKey.startsWith("home_recommend_app_") -> {
                // Takes the text after the last underscore as the index, and a non-number becomes
                // 0. For example, "home_recommend_app_5" gives portrait 2, "_1" or "_2" give
                // portrait 1, and "_x" or "_-1" give portrait 0.
                val index = storedKey.substringAfterLast('_', storedKey).toIntOrNull() ?: 0
                when {
                    index <= 0 -> "home_recommend_portrait_0"
                    index > 2 -> "home_recommend_portrait_2"
                    else -> "home_recommend_portrait_1"
                }
            }
            else -> storedKey
        }
    }

    override fun bindFocus(host: HomeRecommendationBinder) {
        val top0 = "home_top_0"
        val portrait0 = "home_recommend_portrait_0"
        val portrait1 = "home_recommend_portrait_1"
        val portrait2 = "home_recommend_portrait_2"
        val allApps = "home_recommend_portrait_2"
        val defaultStart = "home_slot_0"
        val defaultUp1 = "home_slot_2"
        val defaultRight = "home_slot_4"
        val defaultDown = "home_slot_5"

        // Up from the hero and the portraits goes to the top row
        host.remapSlot(View.FOCUS_UP, "home_hero", top0)
        host.remapSlot(View.FOCUS_UP, portrait0, top0)
        host.remapSlot(View.FOCUS_UP, portrait1, top0)
        host.remapSlot(View.FOCUS_UP, portrait2, top0)

        // Portrait rows behavior
        host.remapSlot(View.FOCUS_RIGHT, "home_hero", portrait0)
        host.remapSlot(View.FOCUS_LEFT, portrait0, "home_hero")
        host.remapSlot(View.FOCUS_RIGHT, portrait0, portrait1)
        host.remapSlot(View.FOCUS_LEFT, portrait1, portrait0)
        host.remapSlot(View.FOCUS_RIGHT, portrait1, portrait2)
        host.remapSlot(View.FOCUS_LEFT, portrait2, portrait1)
        // Down from each tile leads to its own bottom slot: hero to slot 0, portrait 0 to slot 2,
        // portrait 1 to slot 4 and portrait 2 to slot 5. The up rules below mirror this mapping.
        host.remapSlot(View.FOCUS_DOWN, "home_hero", defaultStart)
        host.remapSlot(View.FOCUS_DOWN, portrait0, defaultUp1)
        host.remapSlot(View.FOCUS_DOWN, portrait1, defaultRight)
        host.remapSlot(View.FOCUS_DOWN, portrait2, defaultDown)

        // Up from the bottom slots goes back into the hero and portrait row.
        for (slotIndex in 0 until 2) {
            host.remapSlot(View.FOCUS_UP, "home_slot_$slotIndex", "home_hero")
        }
        for (slotIndex in 2 until 4) {
            host.remapSlot(View.FOCUS_UP, "home_slot_$slotIndex", portrait0)
        }
        host.remapSlot(View.FOCUS_UP, defaultRight, portrait1)
        // The all-apps key comes from the host rather than from a literal. Up from it leads to
        // portrait 2, because allApps holds the same key as portrait2.
        val allAppsKey = host.resolveAllAppsKey()
        host.remapSlot(View.FOCUS_UP, defaultDown, portrait2)
        host.remapSlot(View.FOCUS_UP, allAppsKey, allApps)

        // The two ends of the row get the outward directions: left for the hero and right for
        // portrait 2.
        host.bindSlotView("home_hero", View.FOCUS_LEFT, true)
        host.bindSlotView(portrait2, View.FOCUS_RIGHT, true)

        host.addTopRowDefaults(portrait2)
    }
}
