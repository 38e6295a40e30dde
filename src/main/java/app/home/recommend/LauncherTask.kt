/*
 * A start-up step that TaskRunnable kind 21 hands to BackgroundTasks.executor: kind 29 reads the
 * saved app list once, so its preference file is loaded from disk off the main thread before the
 * launcher controller and the app screens read it there.
 */
package app.home.recommend

import android.content.Context
import com.sydavex.launcher.app.LauncherApplication

class LauncherTask(val target: Any, val kind: Int, val payload: Any?) : Runnable {
    override fun run() {
        if (kind == 29) {
            ((target as Context).applicationContext as LauncherApplication).container.settingsCache.loadSnapshot()
        }
    }
}
