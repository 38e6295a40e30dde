/*
 * One deferred step per kind, for the objects that post it: 1 fades out the audio player's bars, 2
 * and 3 focus a freshly shown image, text or PDF viewer, 7 runs the block it holds (a desktop state
 * handed to the launcher controller from a worker thread), 8 runs the startup follow-up, 9 refreshes
 * the app list after a burst of package events, 10 fetches and keeps the memory cleaner's policy,
 * 11 syncs the remote-key keymap, 18 tends the hot-module folder, 21 ends a Wi-Fi connection
 * attempt that did not finish in time,
 * 29 focuses the first group row.
 */
package app.tasks

import app.desktop.DesktopKeymapSync
import app.dialog.AddToGroupDialog
import app.launcher.PackageChangeMonitor
import app.launcher.callbacks.DelayedTask
import app.launcher.callbacks.StartupUseCase
import app.memory.DeviceCleaner
import android.view.View
import com.sydavex.launcher.platform.network.WifiConnectionController
import com.sydavex.launcher.ui.tools.filemanager.viewers.AudioPlayerOverlay
import modules.HotModules

class TaskRunnable(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            1 -> with(target as AudioPlayerOverlay) {
                topBar.animate().alpha(0f).setDuration(300L).start()
                bottomBar.animate().alpha(0f).setDuration(300L).start()
            }
            2, 3 -> (target as View).requestFocus()
            7 -> (target as () -> Unit)()
            8 -> DelayedTask(target as StartupUseCase, 0).run()
            9 -> with(target as PackageChangeMonitor) {
                activity.controller.refreshApps()
            }
            10 -> with(target as DeviceCleaner) {
                // A failed fetch keeps the cached policy.
                runCatching { api.fetchCleanerPolicy() }.getOrNull()?.let { json ->
                    preferences.launcherPrefs.edit().putString("cleaner_policy_json", json).apply()
                    policy = loadCached()
                }
            }
            11 -> (target as DesktopKeymapSync).forceRefreshNow(false)
            18 -> (target as HotModules).prune()
            21 -> with(target as WifiConnectionController) {
                if (targetSsid != null) {
                    resetConnectionState()
                    publishState()
                }
            }
            29 -> (target as AddToGroupDialog).contentList.getChildAt(0)?.requestFocus()
        }
    }
}
