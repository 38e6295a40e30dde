/*
 * The dual-cards layout: two equal hero cards side by side above the shortcut row.
 */
package app.home.recommend

import android.view.View
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

object HomeHeroRecommendation : RecommendationLayout {
    override fun getRecommendKey(): String? = "home_hero"

    /**
     * Folds keys saved under other themes onto the two cards: any hero-style key becomes
     * home_hero, any home_recommend_ or registry top key becomes home_recommend_top, and other
     * keys pass through, so "home_recommend_2" maps to the right card.
     */
    override fun resolveStoredKey(storedKey: String): String = when {
        storedKey == "home_hero" || storedKey in RecommendSlotRegistry.heroKeys -> "home_hero"
        storedKey.startsWith("home_recommend_") || storedKey in RecommendSlotRegistry.topKeys -> "home_recommend_top"
        else -> storedKey
    }

    override fun build(host: HomeRecommendationBinder) {
        // Both cards are 852 wide at y 144; the left one ends at 948, leaving a 24-pixel gap
        // before the right card at 972.
        host.createTileWithDefaults("home_hero", "DUAL_CARDS", 96, 144, 852, 556)
        host.createTileWithDefaults("home_recommend_top", "DUAL_CARDS", 972, 144, 852, 556)
    }

    override fun bindFocus(host: HomeRecommendationBinder) {
        host.remapSlot(View.FOCUS_RIGHT, "home_hero", "home_recommend_top")
        host.remapSlot(View.FOCUS_LEFT, "home_recommend_top", "home_hero")
        host.remapSlot(View.FOCUS_DOWN, "home_hero", "home_slot_0")
        host.remapSlot(View.FOCUS_DOWN, "home_recommend_top", "home_slot_4")
        host.remapSlot(View.FOCUS_UP, "home_hero", "home_top_0")
        host.remapSlot(View.FOCUS_UP, "home_recommend_top", "home_top_0")
        host.bindSlotView("home_hero", View.FOCUS_LEFT, true)
        host.bindSlotView("home_recommend_top", View.FOCUS_RIGHT, true)
        // Slots 0–3 go up to the left card, while slots 4, 5 and the all-apps key go to the right
        // card, matching each card's down link.
        for (i in 0 until 4) host.remapSlot(View.FOCUS_UP, "home_slot_$i", "home_hero")
        host.remapSlot(View.FOCUS_UP, "home_slot_4", "home_recommend_top")
        host.remapSlot(View.FOCUS_UP, "home_slot_5", "home_recommend_top")
        host.remapSlot(View.FOCUS_UP, host.resolveAllAppsKey(), "home_recommend_top")
        host.addTopRowDefaults("home_recommend_top", "home_hero")
    }
}
