/*
 * Runs one of two jobs on FileBrowserView, chosen by kind. Kind 0 drops a pending selection that
 * is still in progress. Any other kind moves focus to the first tab of the category bar.
 */
package app.tasks

import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView

/**
 * kind: 0=清除待定的选择状态, 1=聚焦分类栏第一项。
 */
class ListFocusTask(private val view: FileBrowserView, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Pending state is cleared and the styles refreshed only while searching is still
                // true. Otherwise the task does nothing.
                if (view.searching) {
                    view.pendingSelectPath = null
                    view.pendingCategory = null
                    view.searching = false
                    view.updateCategoryStyles()
                }
            }

            else -> {
                val bar = view.categoryBar
                // getChildAt(0) returns null when the bar has no children, and then no focus is
                // requested.
                val firstChild = bar.getChildAt(0)
                if (firstChild != null) {
                    firstChild.requestFocus()
                }
            }
        }
    }
}
