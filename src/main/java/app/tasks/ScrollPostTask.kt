/*
 * Continues the focus attempt on the next animation frame. index holds the current attempt count,
 * and index + 1 is passed to focusItemWhenReady along with the target index.
 */
package app.tasks

import app.storage.model.FileModel
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView

/**
 * 下一帧以递增的尝试次数继续聚焦目标项。
 */
class ScrollPostTask(
    private val index: Int,
    private val targetIndex: Int,
    private val token: Long,
    private val target: FileModel,
    private val owner: FileBrowserView
) : Runnable {
    override fun run() {
        FileBrowserView.Companion.focusItemWhenReady(targetIndex, index + 1, token, target, owner)
    }
}
