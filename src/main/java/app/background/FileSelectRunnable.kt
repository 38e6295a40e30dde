/*
 * Runnable that reacts to a file on the file manager screen. Kind 0 records a received file and
 * refreshes the browser if it is shown. Any other kind opens the local tab and navigates to the
 * file's folder.
 */
package app.background

import app.filebrowser.StorageVolumes
import com.sydavex.launcher.ui.tools.FileManagerScreen
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView
import com.sydavex.launcher.ui.tools.filemanager.model.MainTab
import java.io.File

class FileSelectRunnable(
    val screen: FileManagerScreen,
    val file: File?,
    val kind: Int
) : Runnable {
    override fun run() {
        if (kind == 0) {
            if (screen.destroyed) return
            screen.remotePushBanner.showReceived(file)
            screen.receivedFiles.add(file)
            // The listing is refreshed only while the browser is shown, and its cache is cleared
            // first.
            if (screen.browserShown) {
                screen.fileBrowser.clearCache()
                FileBrowserView.refreshFolder(screen.fileBrowser, null, false, 7)
            }
            return
        }

        // The flag is set and the tab switched even when the parent folder is missing and
        // navigation is skipped.
        screen.openedExternally = true
        screen.selectTab(MainTab.LOCAL)

        val parent = file?.parentFile
        if (parent == null || !parent.exists()) return

        // The volume list is loaded here on demand when it is still empty.
        if (screen.volumes.isEmpty()) {
            screen.volumes = StorageVolumes.listStorageItems(screen.context)
        }

        // Prefer the volume that contains the file, else fall back to the first one.
        var selectedVolume = screen.volumes.firstOrNull { parent.absolutePath.startsWith(it.path, false) }
        if (selectedVolume == null) {
            // With no volumes at all, no navigation happens.
            selectedVolume = screen.volumes.firstOrNull() ?: return
        }

        screen.selectVolume(selectedVolume)
        screen.fileBrowser.navigateTo(parent, file!!.absolutePath)
    }
}
