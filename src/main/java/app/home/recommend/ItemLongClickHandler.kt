/*
 * Long-press listener for a recommendation tile. It runs the placement action only when the
 * handler isn't disabled and the tile is neither locked, CMS-locked nor forced visible. It always
 * returns true, so the press is consumed even when nothing runs.
 */
package app.home.recommend

import android.view.View
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

internal class ItemLongClickHandler(
    private val host: HomeRecommendationBinder,
    private val key: String,
    private val index: Int,
    private val forceVisible: Boolean,
    private val disabled: Boolean,
    private val action: ApplyPlacementAction,
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        val host = host
        val key = key
        val slot = MinimalLayoutSpec.findSlotData(host, key, index)
        var protectedSlot = false
        if (slot?.isLockedOrCmsLocked == true || forceVisible) {
            protectedSlot = true
        }
        if (!disabled && !protectedSlot) {
            action.invoke()
        }
        return true
    }
}
