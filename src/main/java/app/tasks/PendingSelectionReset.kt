/*
 * Runnable that sets the browser's selectedIndex to -1 and refocuses position, only while token
 * still equals scrollGeneration.
 */
package app.tasks

import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView

/**
 * Reset selection of list item
 */
class PendingSelectionReset(
    private val position: Int,
    private val token: Long,
    private val browser: FileBrowserView
) : Runnable {
    override fun run() {
        if (token != browser.scrollGeneration) return
        browser.selectedIndex = -1
        browser.refocusItem(position)
    }
}
