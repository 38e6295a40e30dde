/*
 * Applies a finished file scan to the browser, but only if it is still the result the browser is
 * waiting for. A stale result is dropped, and if its request was the one marked pending, the
 * marker is reset to -1 and the content container's alpha restored to 1. For categories other than
 * ALL, the result is also cached under its normalized folder before the list is applied.
 */
package app.tasks

import app.filebrowser.FileScanner
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView
import com.sydavex.launcher.ui.tools.filemanager.model.FileCategory
import java.io.File

class FileScanTask(
    @JvmField val browser: FileBrowserView,
    @JvmField val requestId: Long,
    @JvmField val category: FileCategory,
    @JvmField val currentFolder: File,
    @JvmField val normalizedFolder: String?,
    @JvmField val result: FileScanner.ScanResult,
    @JvmField val activeQuery: String?,
    @JvmField val sourceFolder: String?,
    @JvmField val refresh: Boolean,
    @JvmField val resetPage: Int?
) : Runnable {
    override fun run() {
        if (browser.browserDetached) return
        // A newer request or a category switch makes this result stale; e.g. requestId 6 while
        // loadSequence is 7 is discarded.
        if (requestId != browser.loadSequence || category != browser.currentCategory) {
            if (browser.pendingLoadId == requestId) {
                browser.pendingLoadId = -1
                browser.contentContainer.alpha = 1f
            }
            return
        }
        // In ALL the scanned folder must also still be the current one, since the browser may have
        // moved to another folder during the scan.
        if (category == FileCategory.ALL && currentFolder.absolutePath != browser.currentFolder.absolutePath) {
            if (browser.pendingLoadId == requestId) {
                browser.pendingLoadId = -1
                browser.contentContainer.alpha = 1f
            }
            return
        }
        if (category != FileCategory.ALL) {
            val cache = browser.cache
            // normalizedFolder must be non-null outside ALL; the cache holds one folder's results
            // at a time and is emptied when the folder changes.
            val folder = normalizedFolder!!
            if (cache.currentFolder != folder) {
                cache.cache.clear()
                cache.currentFolder = folder
            }
            cache.cache[category] = result
            browser.showTruncationHint(category, result.isTruncated)
        }
        browser.applyFileList(result.items, activeQuery, sourceFolder, refresh, category, resetPage)
    }
}
