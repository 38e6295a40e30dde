/*
 * Checks, after a scroll step, whether the target row now holds focus. A stale refresh token stops
 * the check at once. On success, or after 12 tries, it clears the pending selection state and
 * restyles the categories.
 */
package app.tasks

import android.view.View
import app.storage.model.FileModel
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView

/**
 * 等待目标列表项获得焦点；最多重试 12 次，之后直接选中该行。
 */
class FocusSettleTask(
    private val token: Long,
    private val view: FileBrowserView,
    private val nvtarget: View,
    private val target: FileModel,
    private val attempt: Int,
    private val targetIndex: Int
) : Runnable {
    override fun run() {
        // If a newer refresh has started since this task was posted, the task does nothing.
        if (token != view.refreshToken) {
            return
        }

        if (nvtarget.hasFocus()) {
            val tag = nvtarget.tag
            val model = if (tag is FileModel) tag else null
            // Success needs the focused row's FileModel to have the same absolute path as the
            // target, and the view to have window focus.
            if (model != null && model.file.absolutePath == target.file.absolutePath && view.hasWindowFocus()) {
                view.pendingSelectPath = null
                view.pendingCategory = null
                view.searching = false
                view.mainHandler.removeCallbacks(view.clearFocusTask)
                view.updateCategoryStyles()
                return
            }
        }

        val listView = view.fileList
        // For attempts 0–11, the row is made visible and ScrollPostTask is queued for the next
        // animation frame. ScrollPostTask continues the retry with attempt + 1.
        if (attempt < 12) {
            FileBrowserView.Companion.ensureItemVisible(view, targetIndex)
            listView.postOnAnimation(ScrollPostTask(attempt, targetIndex, token, target, view))
            return
        }
        // When the tries run out, the list takes focus and its selection is set to the target row.
        listView.requestFocus()
        listView.setSelection(targetIndex)
        view.pendingSelectPath = null
        view.pendingCategory = null
        view.searching = false
        view.mainHandler.removeCallbacks(view.clearFocusTask)
        view.updateCategoryStyles()
    }
}
