/*
 * Focus listener whose view, primary and secondary arguments mean different things in each mode:
 * category label, browser and category (0); button, focused and normal backgrounds (1); app tile,
 * adapter and view holder (other). Each branch casts them to the expected types, so wrong
 * arguments for a mode fail with ClassCastException on the first focus change.
 */
package app.tasks

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import app.cloudpush.FileActionPanel
import com.sydavex.launcher.ui.apps.AllAppsAdapter
import com.sydavex.launcher.ui.apps.AppTileView
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView
import com.sydavex.launcher.ui.tools.filemanager.model.FileCategory

/**
 * Focus listeners for file manager categories, action buttons and app tiles
 * mode = 0 -> categories
 * mode = 1 -> action buttons
 * other mode -> app tiles
 */
class FocusHighlightListener(
    private val view: View,
    private val primary: Any,
    private val secondary: Any,
    private val mode: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (mode) {
            0 -> {
                // Mode 0: TextView label, FileBrowserView and the FileCategory it stands for.
                val (tv, browser, category) =
                    Triple(view as TextView, primary as FileBrowserView, secondary as FileCategory)
                // Labels grow to 1.05 only when focused and no search is running.
                tv.scaleX = if (hasFocus && !browser.searching) 1.05f else 1f
                tv.scaleY = if (hasFocus && !browser.searching) 1.05f else 1f
                // Gaining focus outside a search selects the category without opening its screen.
                // In every other case the category styles are only refreshed.
                if (hasFocus) {
                    if (browser.searching) {
                        browser.updateCategoryStyles()
                    } else {
                        browser.selectCategory(category, openScreen = false)
                    }
                } else {
                    browser.updateCategoryStyles()
                }
            }

            1 -> {
                val (tv, focusedBg, normalBg) =
                    Triple(view as TextView, primary as GradientDrawable, secondary as GradientDrawable)
                // Before layout the size is 0, so pivots are set only once it is known; otherwise
                // the default pivots stay.
                if (tv.width > 0 && tv.height > 0) {
                    tv.pivotX = tv.width / 2f
                    tv.pivotY = tv.height / 2f
                }
                FileActionPanel.applyFocusStyle(tv, focusedBg, normalBg, hasFocus)
            }

            else -> {
                val (root, adapter, holder) =
                    Triple(view as AppTileView, primary as AllAppsAdapter, secondary as AllAppsAdapter.AppTileViewHolder)
                root.applyFocus(hasFocus, true)
                if (hasFocus) {
                    // A holder with no adapter position skips progressProvider; the highlight is
                    // still applied.
                    val position = AllAppsAdapter.adapterPositionOrNull(holder) ?: return
                    adapter.progressProvider.invoke(position)
                }
            }
        }
    }

}
