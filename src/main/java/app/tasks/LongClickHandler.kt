/*
 * Handles long presses for three kinds of target, selected by kind: file rows in the browser,
 * options in the open-file dialog, and app tiles in the all-apps grid. The returned Boolean tells
 * the view system whether the press was consumed.
 */
package app.tasks

import android.view.View
import android.widget.LinearLayout
import app.filebrowser.OpenFileDialog
import app.storage.model.FileModel
import com.sydavex.launcher.ui.apps.AllAppsAdapter
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView

class LongClickHandler(
    val target: Any?,
    val kind: Int,
    val item: Any?
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        return when (kind) {
            0 -> {
                val root = target as LinearLayout
                val browserView = item as FileBrowserView
                val file = root.tag as? FileModel
                // Directories and the parent-up entry return false, so the press is not consumed;
                // for any other file, true is returned even when onOpenWith is null.
                if (file != null && !file.isDirectory && !file.isParentUp) {
                    browserView.onOpenWith?.invoke(file)
                    true
                } else {
                    false
                }
            }
            1 -> {
                val dialog = target as OpenFileDialog
                val option =
                    item as OpenFileDialog.OptionItem
                // defaultChecked is set before onOptionClicked, so the option is handled with the
                // flag already on.
                dialog.defaultChecked = true
                dialog.onOptionClicked(option)
                true
            }
            else -> {
                val adapter = target as AllAppsAdapter
                val holder =
                    item as AllAppsAdapter.AppTileViewHolder
                // A holder with no adapter position, or a badgeSource result other than true,
                // yields false.
                AllAppsAdapter.adapterPositionOrNull(holder)?.let(adapter.badgeSource) == true
            }
        }
    }
}
