/*
 * Holds one deferred focus step for the all-apps screen and picks its branch by mode inside run.
 * Mode 4 queues a mode 1 check on the grid container, so a focus lost during the next layout pass
 * is applied again.
 */
package app.dialog

import android.view.View
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.apps.AppTileView
import com.sydavex.launcher.ui.apps.FullAppsScrollView
import com.sydavex.launcher.ui.focus.FocusListenerRegistry

/**
 * Deferred focus action on [AllAppsScreen].
 *
 * - 0 = scroll back to the top when the position is in the first row, then focus it
 * - 1 = focus the position if the screen is shown and it is not focused yet
 * - 2, 5 = focus the position clamped to the last index
 * - 3 = request focus on the tile at the position and start its focus animation
 * - 4 = focus the position and re-check it after the next layout pass
 * - other = focus the position
 */
class DelayedScreenAction(
    private val host: AllAppsScreen,
    private val position: Int,
    private val mode: Int,
) : Runnable {

    /**
     * Shorthand for mode 0. Position comes first here, the reverse of the primary constructor.
     */
    constructor(position: Int, host: AllAppsScreen) : this(host, position, 0)

    override fun run() {
        val pos = position
        val self = host
        when (mode) {
            0 -> {
                // Positions below columnCount lie in the first row, so before focusing, the scroll
                // view is moved by the negated current offsets.
                if (pos < self.columns) {
                    val scrollView: FullAppsScrollView = self.scrollView
                    scrollView.scrollBy(0 - scrollView.scrollX, 0 - scrollView.scrollY)
                }
                self.focusBannerSlot(pos)
            }
            1 -> if (self.visibility == View.VISIBLE && self.isAttachedToWindow && self.focusedItemIndex() != pos) self.focusBannerSlot(pos)
            2 -> { val maxIdx = self.itemCount() - 1; self.focusBannerSlot(if (pos > maxIdx) maxIdx else pos) }
            3 -> if (self.visibility == View.VISIBLE && self.isAttachedToWindow) {
                val view: AppTileView? = self.findTileAt(pos)
                // Focus is requested only when the tile's frame lacks it. The animation is skipped
                // when the registry is enabled or the screen disables it for this position, and a
                // missing tile does nothing.
                if (view != null && !view.frame.hasFocus()) view.frame.requestFocus()
                if (view != null && !FocusListenerRegistry.enabled && !self.isFocusAnimationDisabled(pos)) view.applyFocus(true, animate = true)
            }
            4 -> if (self.visibility == View.VISIBLE && self.isAttachedToWindow) {
                self.focusBannerSlot(pos)
                self.gridContainer.post(DelayedScreenAction(self, pos, 1))
            }
            5 -> { val maxIdx = self.itemCount() - 1; self.focusBannerSlot(if (pos > maxIdx) maxIdx else pos) }
            else -> self.focusBannerSlot(pos)
        }
    }
}
