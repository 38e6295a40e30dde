/*
 * Handles the menu key on a recommendation card, calling onMenu once per press and only when the
 * slot is neither locked nor retained.
 */
package app.home.recommend

import android.view.KeyEvent
import android.view.View
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

/** Xử lý phím menu của card (KEYCODE_MENU): mở menu khi slot không bị khóa. */
internal class MenuKeyListener(
    val host: HomeRecommendationBinder,
    val key: String,
    val index: Int,
    val bypass: Boolean,
    val retain: Boolean,
    val onMenu: ApplyPlacementAction,
) : View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_MENU) return false
        // Key-up events and auto-repeats are consumed but ignored, so holding the key fires onMenu
        // only once.
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) return true
        // A missing slot counts as unlocked, but bypass forces the locked state.
        val locked = MinimalLayoutSpec.findSlotData(host, key, index)?.isLockedOrCmsLocked == true || bypass
        if (!retain && !locked) onMenu()
        return true
    }
}
