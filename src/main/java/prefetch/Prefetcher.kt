/*
 * Start-up prefetch (TaskRunnable kind 21): the featured wallpaper list is fetched from the backend
 * into its cached config, so the wallpaper screen opens with it.
 */
package prefetch

import android.content.Context
import app.desktop.ResultSinkLambda
import app.launcher.DesktopConfigStore
import app.wallpaper.WallpaperUtils

object Prefetcher {
    fun prefetch(context: Context) {
        WallpaperUtils.loadFeatured(DesktopConfigStore(context), ResultSinkLambda.listSink, context)
    }
}
