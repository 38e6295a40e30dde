/*
 * Storage scan split across two threads. Kind 0 starts the scan, and kind 1 lists storage items on
 * the screen's background executor and then posts the list to the main handler.
 */
package app.background

import android.content.Context
import app.filebrowser.StorageVolumes
import app.home.recommend.TaskRunnable
import com.sydavex.launcher.ui.tools.FileManagerScreen

class ScanRunnable private constructor(
    val kind: Int,
    val context: Context,
    val screen: FileManagerScreen
) : Runnable {
    /**
     * Argument order picks the kind: screen first builds kind 0, context first builds kind 1.
     */
    constructor(screen: FileManagerScreen, context: Context) : this(0, context, screen)

    constructor(context: Context, screen: FileManagerScreen) : this(1, context, screen)

    override fun run() {
        if (kind == 0) {
            if (screen.destroyed) return
            // While a scan is still running, only flag that another one is wanted.
            if (screen.scanning) {
                screen.rescanPending = true
                return
            }
            // Set before the hand-off, so a request that arrives mid-scan takes the pending branch
            // above.
            screen.scanning = true
            screen.bgExecutor.execute(ScanRunnable(context, screen))
            return
        }

        val list = StorageVolumes.listStorageItems(context)
        screen.mainHandler.post(TaskRunnable(screen, 4, list))
    }
}
