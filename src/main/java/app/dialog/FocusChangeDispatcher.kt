/*
 * Routes one focus-change callback to one of three screens, chosen by mode, after casting target
 * and holder to the types that mode expects. A mismatched pairing throws ClassCastException on the
 * first focus change. Banner slots get their outline, the page scrolled to the top and the strip
 * slid into view. Group-dialog items get a title colour and a stored position, and picker tabs are
 * restyled and show their content on focus.
 */
package app.dialog

import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.range.MathUtils
import app.ui.misc.DialogStyles
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.apps.FullAppsScrollView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog

/**
 * Focus change listener for the banner slots of [AllAppsScreen] (mode 0), the items of
 * [AppGroupDialog] (mode 1) and the tabs of [ShortcutAppPickerDialog] (any other mode).
 */
class FocusChangeDispatcher(private val target: Any, private val holder: KeyEvent.Callback, private val position: Int, private val mode: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (mode) {
            0 -> {
                val screen = target as AllAppsScreen
                val frame = holder as FocusOutlineFrame
                // While the entrance animation runs, the outline is cleared whatever hasFocus
                // says, and none of the focus bookkeeping below happens.
                if (screen.entranceAnimationPlaying) {
                    frame.animateFocus(false, false)
                } else {
                    frame.animateFocus(hasFocus, true)
                    if (hasFocus) {
                        screen.contentMode = AllAppsScreen.ContentMode.BANNER
                        screen.lastFocusIndex = position
                        val scrollView: FullAppsScrollView = screen.scrollView
                        if (scrollView.scrollY != 0) {
                            scrollView.scrollTo(0, 0)
                        }
                        val strip = screen.bannerStrip
                        if (strip != null) {
                            // Shift the strip so the focused slot stays between x = 96 and x = 1824
                            val translationX = strip.translationX
                            // Slots are 544 wide on a 592 pitch. Example: slot 3 spans 1872 to
                            // 2416, and with translation 0 its right edge passes 1824, giving
                            // -592. Focusing slot 0 afterwards puts its left edge at -496, which
                            // is below 96, so the target goes back to 0. Capping at 0 keeps the
                            // strip from moving right of its rest position.
                            val slotLeft = position * 592.0f + 96.0f
                            val slotRight = 544.0f + slotLeft
                            val targetX = MathUtils.coerceAtMost(
                                if (slotRight + translationX > 1824.0f) 1824.0f - slotRight
                                else if (slotLeft + translationX < 96.0f) 96.0f - slotLeft
                                else translationX,
                                0.0f,
                            )
                            // Animating only on a change avoids restarting the animation when the
                            // slot already fits.
                            if (targetX != translationX) {
                                strip.animate().translationX(targetX).setDuration(160L)
                                    .setInterpolator(DecelerateInterpolator()).start()
                            }
                        }
                    }
                }
            }
            1 -> {
                val viewHolder = target as RecyclerView.ViewHolder
                val dialog = holder as AppGroupDialog
                val itemHolder = viewHolder as AppGroupDialog.AppItemHolder
                itemHolder.titleView.setTextColor(if (hasFocus) -1 else DialogStyles.secondaryTextColor)
                if (hasFocus) {
                    // Falls back to the position given at construction when the holder has no position.
                    dialog.focusedIndex = itemHolder.bindingAdapterPosition.takeIf { it != -1 } ?: position
                }
            }
            else -> {
                val dialog = target as ShortcutAppPickerDialog
                ShortcutAppPickerDialog.styleTab(holder as TextView, position == dialog.selectedTab, hasFocus)
                if (hasFocus) {
                    dialog.showTab(position, false)
                }
            }
        }
    }
}
