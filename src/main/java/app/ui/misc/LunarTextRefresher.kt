/*
 * On every clock adjustment from the sync manager, posts UiActionRunner(3, view) to the view so
 * the refresh runs on its UI thread.
 */
package app.ui.misc

import app.dialog.UiActionRunner
import com.sydavex.launcher.ui.common.LiveLunarTextView
import platform.time.SystemTimeSyncManager

/** Refreshes the lunar label when [SystemTimeSyncManager] reports a clock adjustment. */
class LunarTextRefresher(private val view: LiveLunarTextView) : SystemTimeSyncManager.TimeSyncListener {
    override fun onClockAdjusted() {
        view.post(UiActionRunner(3, view))
    }
}
