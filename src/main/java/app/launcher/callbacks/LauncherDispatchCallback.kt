/*
 * Turns a one-argument callback into one of four launcher actions chosen by kind. Each branch
 * casts the incoming value to the type it expects, so the caller must pass a Boolean, a callback
 * or a File to match the kind.
 */
package app.launcher.callbacks

import app.numeric.isActivityAlive
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.TopTool
import java.io.File

internal class LauncherDispatchCallback(
    private val activity: LauncherActivity,
    private val kind: Int
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any = when (kind) {
        0 -> activity.runOnUiThread(LauncherWallpaperTask(activity, value as Boolean, 0))
        1 -> {
            if (activity.isActivityAlive()) {
                val screen = activity.allAppsScreen
                if (screen != null) screen.refreshEntries()
            }
            Unit
        }
        2 -> {
            val loaded = value as (Any?) -> Any?
            activity.container.appListStore.execute(loaded)
            Unit
        }
        else -> {
            // The file and top tool are set before the screen is shown, so the file manager sees
            // both when it opens.
            activity.pendingFile = value as File
            activity.topTool = TopTool.FILE_MANAGER
            activity.controller.showScreen(LauncherScreen.FILE_MANAGER)
            Unit
        }
    }
}
