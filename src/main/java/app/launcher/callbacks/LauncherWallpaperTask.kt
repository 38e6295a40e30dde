/*
 * Runnable for launcher wallpaper work, chosen by kind. Kind 0 applies the lock state to a live
 * activity. Any other kind warms the wallpaper caches for the current background source. The
 * refresh flag is the lock visibility for kind 0. For the other kind, it decides whether the
 * current wallpaper is also loaded now, rather than only preloading cache entries.
 */
package app.launcher.callbacks

import app.numeric.isActivityAlive
import app.ui.misc.Background
import app.ui.misc.NoOpBitmapCallback
import app.ui.misc.WallpaperLoader
import app.wallpaper.BlurCache
import app.wallpaper.WallpaperUtils
import app.tasks.DispatchRunnable
import com.sydavex.launcher.app.LauncherActivity

internal class LauncherWallpaperTask(
    private val activity: LauncherActivity,
    private val refresh: Boolean,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val s = activity
                if (s.isActivityAlive()) {
                    s.applyLockState(refresh)
                }
            }
            else -> {
                val s = activity
                val refresh = refresh
                // The source type picks the branch; a source matching none of the listed types
                // does nothing.
                val source = WallpaperLoader.resolveWallpaperSource(s, true)
                if (source is Background.Image) {
                    // The resolved path is preloaded first, then every other cache key, skipping
                    // the one equal to path so it is not preloaded twice.
                    val path = WallpaperLoader.resolveWallpaperPath(s, source.source)
                    if (refresh) {
                        BlurCache.loadDefault(s, path, NoOpBitmapCallback.BACKGROUND_NOOP)
                    }
                    BlurCache.preload(s, path)
                    WallpaperLoader.getCacheKeys(s, source).forEach { key ->
                        if (key != path) {
                            BlurCache.preload(s, key)
                        }
                    }
                } else if (source is Background.VideoFrame) {
                    if (refresh) {
                        WallpaperLoader.loadWallpaperAsync(s, true) { }
                    }
                    // The mask key joins the fixed prefix with the stripped path, e.g. /a.mp4
                    // gives video-frame:/a.mp4. A blank path skips warm-up, and a new named thread
                    // starts only when no cached entry exists for the key.
                    val videoPath = WallpaperUtils.stripVideoPrefix(source.source)
                    if (videoPath.isNotBlank()) {
                        val maskKey = "video-frame:" + videoPath
                        if (BlurCache.lookupCached(s, maskKey) == null) {
                            Thread(
                                DispatchRunnable(s, videoPath, maskKey, 12),
                                "home-wallpaper-mask-warmup",
                            ).start()
                        }
                    }
                } else if (source == Background.NoBackground) {
                    // With no background, the builtin wallpaper always loads, and the default art
                    // loads only on refresh.
                    WallpaperLoader.loadBuiltinWallpaperAsync(s) { }
                    if (refresh) {
                        WallpaperLoader.loadDefaultArtAsync(s) { }
                    }
                } else if (source is Background.BuiltinGradient || source is Background.Gradient || source is Background.Solid) {
                    // Gradient and solid-colour sources only resolve the fallback bitmap, whatever
                    // refresh is.
                    WallpaperLoader.resolveFallbackBitmap(s, source)
                }
            }
        }
    }
}
