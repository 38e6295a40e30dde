/*
 * Maps saved focus keys onto eight "home_op_" tiles, then creates and links those tiles as a 2×4
 * grid on a HomeRecommendationBinder host. mapStoredKey turns any saved key into one of
 * home_op_0..home_op_7. addAppMatrix creates the tiles under exactly those keys. layoutOps wires
 * D-pad moves between them and out of the grid, naming only keys that addAppMatrix creates.
 */
package app.home.recommend

import android.view.View
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

object HomeOpsBinder : HomeOpsBinding {
    override fun getRecommendKey(): String? = null

    /**
     * Branches are tested top to bottom. Keys already in the home_op_ form pass through unchanged,
     * and any unrecognised key falls back to home_op_0.
     */
    override fun resolveStoredKey(storedKey: String): String? = when {
        storedKey.startsWith("home_op_") -> storedKey
        storedKey == "home_hero" -> "home_op_0"
        storedKey == "home_recommend_top" -> "home_op_1"
        // The trailing number is shifted into the second row and clamped to 4..7. For example,
        // home_recommend_app_2 gives home_op_6, home_recommend_app_9 gives 13 clamped to
        // home_op_7, and a non-numeric suffix counts as 0 and gives home_op_4.
        storedKey.startsWith("home_recommend_app_") -> "home_op_" + ((storedKey.substringAfterLast('_').toIntOrNull() ?: 0) + 4).coerceIn(4, 7)
        // The suffix is clamped to the grid, so home_slot_12 gives home_op_7.
        storedKey.startsWith("home_slot_") -> "home_op_" + (storedKey.substringAfterLast('_').toIntOrNull() ?: 0).coerceIn(0, 7)
        storedKey == "home_all_apps" -> "home_op_7"
        else -> "home_op_0"
    }

    override fun build(host: HomeRecommendationBinder) {
        for (idx in 0 until 8) {
            // The column step 438 is the tile width 414 plus a 24 gap, and the row step 414 is the
            // height 390 plus a 24 gap. For idx 5: x = 96 + 1·438 = 534 and y = 150 + 1·414 = 564.
            host.createTileWithDefaults(
                "home_op_$idx",
                "APP_MATRIX",
                96 + (idx % 4) * 438,
                150 + (idx / 4) * 414,
                414,
                390
            )
                .also { frame ->
                    if (idx >= 4) {
                        // Only second-row tiles (idx 4..7) get a menu frame, with an empty
                        // callback.
                        host.addMenuFrame(frame) { }
                    }
                }
        }
    }

    override fun bindFocus(host: HomeRecommendationBinder) {
        // Moving up from the first row leads to home_top_0.
        for (idx in 0 until 4) {
            host.remapSlot(View.FOCUS_UP, "home_op_$idx", "home_top_0")
        }
        // Left and right links stay inside a row. Row 0 links down to index+4 and row 1 links up
        // to index−4, so home_op_2 goes down to home_op_6. Row 1 gets no down link here.
        for (row in 0 until 2) {
            for (column in 0 until 4) {
                val index = row * 4 + column
                val key = "home_op_$index"
                if (column > 0) host.remapSlot(View.FOCUS_LEFT, key, "home_op_${index - 1}")
                if (column < 3) host.remapSlot(View.FOCUS_RIGHT, key, "home_op_${index + 1}")
                if (row == 0) host.remapSlot(View.FOCUS_DOWN, key, "home_op_${index + 4}")
                else host.remapSlot(View.FOCUS_UP, key, "home_op_${index - 4}")
            }
        }
        // The outer columns 0 and 3 have no left or right neighbour from the loop, so those tiles
        // and directions go to bindSlotView instead.
        host.bindSlotView("home_op_0", View.FOCUS_LEFT, true)
        host.bindSlotView("home_op_4", View.FOCUS_LEFT, true)
        host.bindSlotView("home_op_3", View.FOCUS_RIGHT, true)
        host.bindSlotView("home_op_7", View.FOCUS_RIGHT, true)
        // Passes the last and first tile of the top row.
        host.addTopRowDefaults("home_op_3", "home_op_0")
    }
}
