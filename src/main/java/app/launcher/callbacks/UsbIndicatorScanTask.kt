/*
 * Looks for mounted USB storage off the main thread, then hands the answer to the activity on
 * its UI thread. The top-bar USB mark is refreshed only when the answer differs from what the
 * activity last knew, and a finishing activity is left alone.
 */
package app.launcher.callbacks

import android.content.Context
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.ui.home.HomeTopBar

class UsbIndicatorScanTask(
    private val appContext: Context,
    private val activity: LauncherActivity
) : Runnable {
    override fun run() {
        val present = runCatching { HomeTopBar.updateReady(appContext) }.getOrDefault(false)
        activity.runOnUiThread {
            if (!activity.isFinishing && !activity.isDestroyed && activity.usbStoragePresent != present) {
                activity.usbStoragePresent = present
                activity.refreshUsbState()
            }
        }
    }
}
