/*
 * Start-up cache warming (TaskRunnable kind 21): the icons of the saved app list are loaded into
 * the icon cache before the home and app screens ask for them.
 */
package cache

import android.content.Context
import com.sydavex.launcher.app.LauncherApplication

object CacheWarmer {
    fun warm(context: Context) {
        val container = (context.applicationContext as LauncherApplication).container
        container.iconCache.prefetchIcons(container.settingsCache.loadSnapshot())
    }
}
