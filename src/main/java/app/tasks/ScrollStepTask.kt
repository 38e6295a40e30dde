/*
 * A Runnable that calls FileBrowserView.focusItemWhenReady again to continue trying to focus a
 * target item. Both kinds make the same call, passing outer first and index + 1 as the next count.
 * Despite its name, attempt is the FileModel to focus. token is passed on unchanged.
 */
package app.tasks

import app.storage.model.FileModel
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView

/**
 * 继续尝试聚焦目标列表项；两种 kind 行为相同。
 */
class ScrollStepTask : Runnable {
    private val outer: Int
    private val index: Int
    private val owner: FileBrowserView
    private val token: Long
    private val attempt: FileModel

    private val kind: Int

    constructor(index: Int, token: Long, owner: FileBrowserView, outer: Int, attempt: FileModel, kind: Int) {
        this.index = index
        this.token = token
        this.owner = owner
        this.outer = outer
        this.attempt = attempt
        this.kind = kind
    }

    override fun run() {
        when (kind) {
            0 -> {
                // index + 1 moves the counter on by one step for the next pass.
                FileBrowserView.Companion.focusItemWhenReady(
                    outer,
                    index + 1,
                    token,
                    attempt,
                    owner
                )
            }

            else -> {
                FileBrowserView.Companion.focusItemWhenReady(
                    outer,
                    index + 1,
                    token,
                    attempt,
                    owner
                )
            }
        }
    }
}
