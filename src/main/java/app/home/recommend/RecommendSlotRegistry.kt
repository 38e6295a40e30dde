/*
 * Groups slot keys that stand for the same home-screen position across layouts, then resolves a
 * requested key to the best stored slot in its group. getFallbackKeys sets the candidate order.
 * resolveSlot looks each candidate up through the caller's function and ranks the hits by content
 * and images. isDynamicKey stops dynamic keys from being picked for a non-dynamic request. The
 * object holds no mutable state.
 */
package app.home.recommend

import app.desktop.DesktopSlotItem

object RecommendSlotRegistry {
    /**
     * A key can sit in several groups; home_recommend_portrait_0, for example, is in both heroKeys
     * and topKeys.
     */
    val heroKeys = listOf(
        "home_hero",
        "home_focus_0",
        "home_grid_0",
        "home_card_0",
        "home_hex_0",
        "home_recommend_portrait_0",
        "home_ktv_0",
        "art_slide_0",
        "hero",
        "poster",
        "g0",
    )

    val topKeys = listOf(
        "home_recommend_top",
        "home_recommend_portrait_left",
        "home_focus_1",
        "home_grid_1",
        "home_card_1",
        "home_hex_1",
        "home_recommend_portrait_1",
        "home_recommend_portrait_0",
        "home_ktv_1",
        "art_slide_1",
        "hotel_info",
        "top",
        "home_recommend_top_left",
        "home_recommend_left",
        "g1",
    )

    val leftKeys = listOf(
        "home_recommend_left",
        "home_focus_2",
        "home_grid_2",
        "home_card_2",
        "home_hex_2",
        "home_recommend_portrait_2",
        "home_ktv_2",
        "art_slide_2",
        "left",
        "home_recommend_top_right",
        "g2",
    )

    val rightKeys = listOf(
        "home_recommend_right",
        "home_recommend_portrait_right",
        "home_focus_3",
        "home_grid_3",
        "home_card_3",
        "home_hex_3",
        "home_recommend_portrait_3",
        "home_recommend_portrait_2",
        "home_recommend_portrait_1",
        "home_ktv_3",
        "right",
        "g3",
    )

    val lowerGridKeys = listOf(
        "home_grid_4",
        "home_hex_4",
        "home_focus_4",
        "home_card_4",
        "home_recommend_portrait_4",
        "home_hero",
        "hero",
    )

    val lowestGridKeys = listOf(
        "home_grid_5",
        "home_hex_5",
        "home_focus_5",
        "home_card_5",
        "home_recommend_top",
        "top",
    )

    /**
     * Looks up the key and its fallbacks; prefers a slot with content, then one with any image, then any match.
     */
    fun resolveSlot(
        key: String,
        lookup: (String) -> DesktopSlotItem?,
    ): DesktopSlotItem? {
        // The requested key's dynamic status is computed once, and each found candidate is checked
        // against it.
        val isDynamicKey = isDynamicKey(key)
        // The first tier is a candidate that passes hasContent. The second is one with any
        // non-blank image, background or local path, even if it equals the default. The last is
        // the first candidate found in fallback order. The result is null when lookup finds
        // nothing.
        return getFallbackKeys(key)
            .distinct()
            .mapNotNull { fallbackKey ->
                lookup.invoke(fallbackKey)?.let { fallbackKey to it }
            }
            .filter { (fallbackKey, _) -> isDynamicKey || !isDynamicKey(fallbackKey) }
            .let { candidates ->
                candidates.firstOrNull { (_, slot) -> hasContent(slot) }
                    ?: candidates.firstOrNull { (_, slot) ->
                        hasContent(slot) ||
                            !slot.image.isBlank() ||
                            !slot.backgroundImage.isBlank() ||
                            !slot.localImagePath.isBlank() ||
                            !slot.localBgPath.isBlank()
                    }
                    ?: candidates.firstOrNull()
            }
            ?.second
    }

    fun getFallbackKeys(key: String): List<String> {
        // The key is trimmed before matching. Groups are checked in the order hero, top, left,
        // right, lower grid and lowest grid, and the first group holding the key wins. For
        // example, home_recommend_left yields itself and then the other topKeys, not leftKeys. A
        // key in no group yields only itself.
        val trimmedKey = key.trim()
        return when {
            trimmedKey in heroKeys -> listOf(trimmedKey) + (heroKeys - trimmedKey)
            trimmedKey in topKeys -> listOf(trimmedKey) + (topKeys - trimmedKey)
            trimmedKey in leftKeys -> listOf(trimmedKey) + (leftKeys - trimmedKey)
            trimmedKey in rightKeys -> listOf(trimmedKey) + (rightKeys - trimmedKey)
            trimmedKey in lowerGridKeys -> listOf(trimmedKey) + (lowerGridKeys - trimmedKey)
            trimmedKey in lowestGridKeys -> listOf(trimmedKey) + (lowestGridKeys - trimmedKey)
            else -> listOf(trimmedKey)
        }
    }

    fun isDynamicKey(key: String): Boolean {
        val trimmedKey = key.trim()
        // A key counts as dynamic if it has one of these prefixes or is exactly home_all_apps. The
        // input is trimmed, as in getFallbackKeys.
        return trimmedKey.startsWith("shortcut_") ||
            trimmedKey.startsWith("home_slot_") ||
            trimmedKey.startsWith("home_recommend_app_") ||
            trimmedKey.startsWith("minimal_") ||
            trimmedKey == "home_all_apps"
    }

    /**
     * A slot has content when a carousel item has an image, or its image or background differs from the default.
     */
    fun hasContent(slot: DesktopSlotItem): Boolean {
        // Any carousel item with a non-blank image or local path counts as content, with no
        // comparison to a default.
        if (slot.carouselItems.any { !it.image.isBlank() || !it.localImagePath.isBlank() }) {
            return true
        }
        // The remote image is used first, and the local path only when it is blank. For example,
        // image blank, localImagePath a.png and defaultImage a.png counts as the default. It then
        // falls through to the background check, which works the same way.
        var image = slot.image.trim()
        if (image.isBlank()) {
            image = slot.localImagePath.trim()
        }
        val defaultImage = slot.defaultImage.trim()
        if (!image.isBlank() && image != defaultImage) {
            return true
        }
        var background = slot.backgroundImage.trim()
        if (background.isBlank()) {
            background = slot.localBgPath.trim()
        }
        val defaultBackground = slot.defaultBackgroundImage.trim()
        return !background.isBlank() && background != defaultBackground
    }
}
