/*
 * A start-up step that TaskRunnable kind 21 hands to BackgroundTasks.executor: kind 29 loads the
 * saved app list into the app repository, so the first home and app screens read it from memory.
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
