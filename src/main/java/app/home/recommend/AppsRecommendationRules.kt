/*
 * Lays out the recommended-apps section as a banner tile plus four app tiles, home_recommend_app_0
 * to 3, and wires D-pad focus between them and the surrounding slots through the host's remapSlot.
 * linkNeighbours sets the focus routes, addRecommendationRects and addCustomRects place the tiles,
 * and mapToSlotKey turns the generic left and right keys into the edge app tiles.
 */
package app.home.recommend

import android.view.View
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

/** Recommended-apps layout: a banner on top and four app tiles in a row below it. */
object AppsRecommendationRules : HomeRecommendationSection() {

    override val leftKey = "home_recommend_app_0"
    override val rightKey = "home_recommend_app_3"
    override val bottomKey = "OPERATION_RECOMMENDATION_APPS"

    override fun linkNeighbours(host: HomeRecommendationBinder) {
        for (i in 0 until 4) {
            val app = "home_recommend_app_$i"
            host.remapSlot(View.FOCUS_UP, app, "home_recommend_top")
            // Tile 0 has no tile to its left, so it goes to home_hero; tile 2, for example, goes
            // to tile 1.
            host.remapSlot(View.FOCUS_LEFT, app, if (i == 0) "home_hero" else "home_recommend_app_${i - 1}")
            // Tile 3 gets no right route here, because the loop sets one only for tiles 0 to 2.
            if (i < 3) host.remapSlot(View.FOCUS_RIGHT, app, "home_recommend_app_${i + 1}")
        }
        host.remapSlot(View.FOCUS_DOWN, "home_recommend_app_0", "home_slot_4")
        host.remapSlot(View.FOCUS_DOWN, "home_recommend_app_1", "home_slot_4")
        host.remapSlot(View.FOCUS_DOWN, "home_recommend_app_2", "home_slot_5")
        // Slot below the right-most app tile, as resolved by the host.
        val rightApp = host.resolveAllAppsKey()
        host.remapSlot(View.FOCUS_DOWN, "home_recommend_app_3", rightApp)
        // The first four slots move up to the hero; the others to the app tile above them.
        for (i in 0 until 4) host.remapSlot(View.FOCUS_UP, "home_slot_$i", "home_hero")
        host.remapSlot(View.FOCUS_UP, "home_slot_4", "home_recommend_app_0")
        host.remapSlot(View.FOCUS_UP, "home_slot_5", "home_recommend_app_2")
        // Pairs with the down route from tile 3, so focus can move both ways between it and the
        // host-resolved slot.
        host.remapSlot(View.FOCUS_UP, rightApp, "home_recommend_app_3")
    }

    override fun addRecommendationRects(host: HomeRecommendationBinder) {
        buildTiles(host, "OPERATION_RECOMMENDATION_APPS")
    }

    override fun addCustomRects(host: HomeRecommendationBinder) {
        HomeRecommendationBinder.createTileWithDefaults(
            host, "home_recommend_top", "RECOMMENDATION_TOP", 1100, 144,
            724, 254,
        )
    }

    override fun mapToSlotKey(key: String): String = when (key) {
        "home_recommend_left" -> "home_recommend_app_0"
        "home_recommend_right" -> "home_recommend_app_3"
        else -> key
    }
}
