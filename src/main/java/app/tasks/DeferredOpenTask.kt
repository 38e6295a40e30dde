/*
 * Runnable that forwards its stored position, token, model and browser to
 * FileBrowserView.focusItemWhenReady, with 0 as the second argument.
 */
package app.tasks

import app.storage.model.FileModel
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView

/**
 * Deferred call back into the browser for the given item
 */
class DeferredOpenTask(
    private val token: Long,
    private val browser: FileBrowserView,
    private val position: Int,
    private val model: FileModel
) : Runnable {
    override fun run() {
        FileBrowserView.focusItemWhenReady(position, 0, token, model, browser)
    }
}
