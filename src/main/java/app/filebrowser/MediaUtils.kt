/*
 * Provides media helpers for a file browser: sampled image decoding, duration and size text, and
 * APK icon extraction. Two caches keyed by absolute path serve the icon path: finished bitmaps are
 * returned first, and metadata records past reads so an unreadable archive is not parsed again.
 * Icons pass from the package manager into a square bitmap of the requested size before caching.
 */
package app.filebrowser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.LruCache
import java.io.File
import java.util.Locale
import kotlin.math.max

object MediaUtils {
    /**
     * Budget is 30 MiB counted in bitmap bytes, so large icons evict more entries than small ones.
     */
    val bitmapCache: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(30 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    /**
     * Counted in entries, not bytes: at most 128 paths are remembered.
     */
    val apkMetaCache: LruCache<String, ApkMeta> = LruCache(128)
    data class ApkMeta(val appName: String, val versionName: String, val hasIcon: Boolean)
    private data class ApkDetails(val appName: String, val versionName: String, val icon: Drawable)

    /** Thumbnails share the bitmap cache, keyed by absolute path like the APK icons. */
    val thumbnailCache: LruCache<String, Bitmap> get() = bitmapCache

    fun decodeThumbnail(file: File, reqWidth: Int, reqHeight: Int): Bitmap? = decodeSampledBitmap(file, reqWidth, reqHeight)

    /**
     * Returns null when either decode throws or the second decode yields nothing.
     */
    fun decodeSampledBitmap(file: File, reqWidth: Int, reqHeight: Int): Bitmap? {
        return runCatching {
            var options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, options)
            var inSampleSize = 1
            // Doubles the sample size while both halved sides still reach the request, e.g.
            // 4000x3000 with 1000x1000 stops at 2, giving 2000x1500.
            while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
                inSampleSize *= 2
            }
            options = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
            BitmapFactory.decodeFile(file.absolutePath, options)
        }.getOrNull()
    }

    fun formatDuration(ms: Int): String {
        // Negative input clamps to zero; hours are not wrapped into days.
        val total = max(ms / 1000, 0)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        // 3725000 ms gives 01:02:05, while 125000 ms gives 02:05.
        return if (h > 0) {
            String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s)
        } else {
            String.format(Locale.getDefault(), "%02d:%02d", m, s)
        }
    }

    /**
     * Sizes below 1 KB still print in KB, e.g. 512 gives 0.5KB; each unit is 1024 of the previous
     * one, and the decimal separator follows the default locale.
     */
    fun formatFileSize(size: Long): String {
        if (size <= 0) return "0B"
        var out = size.toDouble() / 1024.0
        if (out < 1024.0) return String.format(Locale.getDefault(), "%.1fKB", out)
        out /= 1024.0
        if (out < 1024.0) return String.format(Locale.getDefault(), "%.1fMB", out)
        out /= 1024.0
        return String.format(Locale.getDefault(), "%.1fG", out)
    }

    fun getApkIcon(context: Context, file: File, size: Int): Bitmap? {
        val key = file.absolutePath
        // A cached bitmap is returned without consulting the metadata cache.
        bitmapCache.get(key)?.let { return it }
        val meta = apkMetaCache.get(key)
        // An empty cached entry marks an APK that could not be read before.
        val info = if (meta == null || meta.hasIcon || meta.appName.isNotEmpty() || meta.versionName.isNotEmpty()) {
            runCatching {
                val pm = context.packageManager
                val pkg = pm.getPackageArchiveInfo(file.absolutePath, 0)
                val appInfo = pkg?.applicationInfo
                if (pkg == null || appInfo == null) {
                    apkMetaCache.put(key, ApkMeta("", "", false))
                    return null
                }
                // Points the application info at the archive so label and icon resources load from
                // that file.
                appInfo.sourceDir = file.absolutePath
                appInfo.publicSourceDir = file.absolutePath
                ApkDetails(
                    appName = pm.getApplicationLabel(appInfo).toString(),
                    versionName = pkg.versionName ?: "",
                    icon = pm.getApplicationIcon(appInfo)
                )
            }.getOrElse {
                apkMetaCache.put(key, ApkMeta("", "", false))
                return null
            }
        } else null ?: return null
        val icon = runCatching {
            val drawable = info.icon.mutate()
            // A bitmap drawable is reused as is when already size by size, otherwise scaled.
            if (drawable is BitmapDrawable && drawable.bitmap != null && !drawable.bitmap.isRecycled) {
                val bitmap = drawable.bitmap
                if (bitmap.width == size && bitmap.height == size) bitmap else Bitmap.createScaledBitmap(bitmap, size, size, true)
            } else {
                // Unknown intrinsic sides fall back to size; the drawable is drawn on a square of
                // the longer side, e.g. 108x108 with size 48 renders at 108 then scales to 48, and
                // non-square art is stretched.
                val intrinsicWidth = max(drawable.intrinsicWidth.takeIf { it > 0 } ?: size, 1)
                val intrinsicHeight = max(drawable.intrinsicHeight.takeIf { it > 0 } ?: size, 1)
                val target = maxOf(intrinsicWidth, intrinsicHeight)
                val bitmap = Bitmap.createBitmap(target, target, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, target, target)
                drawable.draw(canvas)
                if (target != size) Bitmap.createScaledBitmap(bitmap, size, size, true) else bitmap
            }
        }.getOrNull()
        // Stored even when conversion failed; non-empty names keep the entry out of the marker
        // state, so the next call reads the archive again.
        apkMetaCache.put(key, ApkMeta(info.appName, info.versionName, icon != null))
        if (icon != null) bitmapCache.put(key, icon)
        return icon
    }
}
