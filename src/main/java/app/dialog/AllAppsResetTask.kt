/*
 * Settles the all-apps screen once it should be shown: it either resets to the first tile or
 * returns focus to a remembered tile. With resetFocus it goes back to tile mode, scrolls to the
 * top and then to a clamped position. Otherwise it lifts suppressFocus and picks a target from the
 * banner row or from the saved focus sources. Every path, including the early exit for a hidden or
 * detached screen, clears resetting.
 */
package app.dialog

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.apps.AllAppsScreen.ContentMode

/** Restores focus and scroll position of the all-apps screen once it is shown. */
class AllAppsResetTask(
    private val screen: AllAppsScreen,
    private val resetFocus: Boolean,
    private val restorePosition: Boolean,
) : Runnable {
    override fun run() {
        screen.run {
            if (visibility != View.VISIBLE || !isAttachedToWindow) {
                resetting = false
                return
            }
            // Lets the tiles take focus again if descendant focus was blocked, so the scrolls
            // below can land focus on a tile.
            if (visibility == View.VISIBLE && isAttachedToWindow && descendantFocusability == ViewGroup.FOCUS_BLOCK_DESCENDANTS) {
                descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            }
            if (resetFocus) {
                contentMode = ContentMode.TILE
                lastFocusIndex = -1
                refreshState()
                if (scrollView.getScrollY() != 0) scrollView.scrollTo(0, 0)
                val rv = recyclerView.getLayoutManager() as? GridLayoutManager
                if (rv != null) {
                    val firstChild = rv.findFirstVisibleItemPosition()
                    if (firstChild != 0) {
                        rv.scrollToPositionWithOffset(0, 0)
                    }
                }
                // pendingPosition is clamped into the item range: with 8 items, 12 becomes 7. With
                // no items the range is 0..0 and the scroll below is skipped.
                val pos = if (restorePosition) {
                    val lastIndex = (itemCount() - 1).coerceAtLeast(0)
                    pendingPosition.coerceIn(0, lastIndex)
                } else 0
                if (itemCount() > 0) scrollToPosition(pos)
                refreshState()
                resetting = false
                // The follow-up action is posted 200 ms later, after resetting has been cleared.
                postDelayed(UiActionRunner(0, screen), 200L)
            } else {
                resetting = false
                suppressFocus = false
                // In banner mode without a restore, focus returns to the last banner tile if its
                // index is still in range, and the grid is left as it is.
                if (!restorePosition && contentMode == ContentMode.BANNER) {
                    val sentinel = bannerTiles
                    if (lastFocusIndex in 0 until sentinel.size) {
                        scrollView.scrollTo(0, 0)
                        sentinel[lastFocusIndex].requestFocus()
                        return
                    }
                }
                if (itemCount() > 0) {
                    val pos = if (restorePosition) {
                        val lastIndex = (itemCount() - 1).coerceAtLeast(0)
                        pendingPosition.coerceIn(0, lastIndex)
                    } else {
                        // Sources in order: the current focus index, then focusedTile, then the
                        // focus position saved for focusZone. Each is used only if it is in range;
                        // otherwise the target is 0.
                        val desktopFocus = focusedItemIndex()
                        if (desktopFocus != null) {
                            desktopFocus.toInt()
                        } else {
                            val direct = focusedTile.takeIf { it in 0 until itemCount() }
                            val i = direct
                                ?: desktopConfig.getFocusPosition(focusZone).takeIf { it in 0 until itemCount() } ?: 0
                            i.coerceIn(0, (itemCount() - 1).coerceAtLeast(0))
                        }
                    }
                    // The outer view scrolls to the top on a restore or when the target is in the
                    // first row, for example pos 3 with 5 columns.
                    if (restorePosition || pos < columns) scrollView.scrollTo(0, 0)
                    scrollToPosition(pos)
                }
            }
        }
    }
}
