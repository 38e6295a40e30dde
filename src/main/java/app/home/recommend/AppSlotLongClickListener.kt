/*
 * Handles long presses on a home recommendation tile. Download slots ignore them, empty but
 * non-blank slots open item selection, and all others go to onSearchText with the tile's item and
 * frame. It always returns true, so every long press is consumed, ignored ones included.
 */
package app.home.recommend

import android.view.View
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

class AppSlotLongClickListener(
    val owner: HomeRecommendationBinder,
    val slot: Int,
    val item: AppItem?,
    val frame: FocusOutlineFrame,
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        val owner = owner
        val frame = frame
        val slot = slot
        val item = item
        when {
            owner.isDownloadSlot(slot) -> Unit
            owner.isSlotEmpty(slot, item) && !owner.isTileBlank(slot) -> owner.onItemSelected(slot)
            else -> owner.onSearchText(slot, item, frame)
        }

        return true
    }
}
