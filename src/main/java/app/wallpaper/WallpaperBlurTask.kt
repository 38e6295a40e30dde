/*
 * Resolves the best available copy of a wallpaper source and decodes it at 480x270, falling back
 * to a remote load that it waits on for up to six seconds. It then serves a cached result or blurs
 * the image. The untinted blur is stored and delivered under a key built with zero tint, and a
 * tinted copy follows under cacheKey when tintAlpha is positive, so listeners can receive two
 * deliveries.
 */
package app.wallpaper

import app.wallpaper.BlurCache.LatchCallback
import app.wallpaper.BlurCache.cacheKey
import app.wallpaper.BlurCache.deliver
import app.wallpaper.BlurCache.fitToFrame
import app.wallpaper.BlurCache.getCached
import app.wallpaper.BlurCache.memoryCache
import app.wallpaper.BlurCache.saveToDisk
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import app.remoteimage.BitmapBlur
import app.remoteimage.RemoteImageLoader
import com.sydavex.launcher.core.log.Logger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

internal class WallpaperBlurTask(
    private val context: Context,
    private val sourceUri: String,
    private val cacheKey: String,
    private val radius: Int,
    private val tintColor: Int,
    private val tintAlpha: Int
) : Runnable {
    override fun run() {
        val localSource = RemoteImageLoader.getLocalPath(context, sourceUri)
        val activeSource = WallpaperUtils.getActiveSource(context)
        val activeFile = WallpaperUtils.activeWallpaperFile(context)
        // The active wallpaper file is preferred only when it is a non-empty file whose recorded
        // source equals sourceUri; otherwise the local path is tried, then the URI itself.
        val activatedFile = if (
            activeFile.isFile &&
            activeFile.length() > 0L &&
            activeSource == sourceUri
        ) {
            activeFile.absolutePath
        } else {
            null
        }
        val loadSource = activatedFile ?: localSource ?: sourceUri
        var source = WallpaperImageLoader.loadBitmap(context, loadSource, 480, 270, true)
        // The remote fallback is used only when decoding failed and neither check classifies
        // sourceUri as a video or snapshot URL.
        if (source == null &&
            !WallpaperUtils.isVideoUrl(sourceUri) &&
            !WallpaperUtils.isSnapshotUrl(sourceUri) &&
            !RemoteImageLoader.isVideoUrl(sourceUri)
        ) {
            val holder = Ref.ObjectRef<Bitmap?>()
            val latch = CountDownLatch(1)
            RemoteImageLoader.load(context, sourceUri, 480, 270, LatchCallback(holder, latch))
            // The wait lasts at most 6 s, and a timeout or interruption is swallowed, leaving
            // holder.element as the callback set it, possibly null, which the next check handles.
            runCatching { latch.await(6, TimeUnit.SECONDS) }
            source = holder.element
        }
        if (source == null || source.isRecycled) {
            if (Logger.isLoggable(Log.DEBUG)) {
                // The message is evaluated but not emitted.
                runCatching { "Failed to decode wallpaper source: $sourceUri" }
            }
            deliver(cacheKey, null)
            return
        }
        // A cached result for this exact source, radius and tint skips all blur work; this lookup
        // happens only after decoding succeeded.
        val cached = getCached(sourceUri, radius, tintColor, tintAlpha)
        if (cached != null) {
            deliver(cacheKey, cached)
            return
        }

        try {
            val scaled = fitToFrame(source)
            val blurred = BitmapBlur.blur(scaled, radius)
            if (blurred == null) {
                deliver(cacheKey, null)
            } else {
                // The untinted blur is stored in memory and on disk under the key built with tint
                // color and alpha of 0, then delivered under that key before any tinted result.
                val neutralKey = cacheKey(sourceUri, radius, 0, 0)
                synchronized(memoryCache) {
                    memoryCache.put(neutralKey, blurred)
                }
                saveToDisk(context, neutralKey, blurred)
                deliver(neutralKey, blurred)

                if (tintAlpha > 0) {
                    // Tinting a copy keeps the neutral bitmap already cached and delivered
                    // unchanged.
                    val tinted = blurred.copy(Bitmap.Config.ARGB_8888, true)
                    if (tinted == null) {
                        deliver(cacheKey, null)
                    } else {
                        BitmapBlur.tint(tinted, tintColor, tintAlpha)
                        tinted.setHasAlpha(tinted.hasAlpha() && tintAlpha < 255)
                        synchronized(memoryCache) {
                            memoryCache.put(cacheKey, tinted)
                        }
                        saveToDisk(context, cacheKey, tinted)
                        deliver(cacheKey, tinted)
                    }
                }
            }
        } catch (th: Throwable) {
            // A failure here still delivers null under cacheKey, even if the neutral result was
            // already delivered.
            if (Logger.isLoggable(Log.INFO)) {
                // The message is evaluated but not emitted.
                runCatching { "Error blurring wallpaper bitmap for $sourceUri" }
            }
            deliver(cacheKey, null)
        }
    }
}
