/*
 * Turns wallpaper paths into bitmaps and into images shown in views, choosing between the bundled
 * default drawable, cached video thumbnails, local files and remote URLs passed through
 * UrlResolver. resolveModel maps a path to a Glide model, and the view loaders hand that model to
 * Glide with placeholders. loadBitmap works synchronously, decoding local files with BitmapFactory
 * and blocking on Glide for remote ones. Video thumbnails live in one cache directory named by
 * getThumbnailFile, which resolveModel and loadBitmap share. A small thread pool runs the
 * background work for videos and snapshots.
 */
package app.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.ExifInterface
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.Target
import com.sydavex.launcher.R
import com.sydavex.launcher.ui.common.RoundedImageView

import app.network.UrlResolver
import app.tasks.DispatchRunnable

import java.io.File
import java.util.concurrent.Executors

object WallpaperImageLoader {

    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Shared by loadWallpaper and preloadImage, so at most two of their background jobs run at
     * once.
     */
    val executor = Executors.newFixedThreadPool(2)
    /**
     * Translucent white with alpha 25 of 255, used only for rounded placeholders.
     */
    private val placeholderColor = Color.argb(25, 255, 255, 255)

    // ────────────── 内部辅助 ──────────────

    fun placeholderDrawable(radius: Float): Drawable {
        // A positive radius gives a rounded translucent shape; zero or a negative radius gives an
        // opaque dark solid with square corners.
        return if (radius > 0f) {
            createRoundedBackground(radius)
        } else {
            ColorDrawable(Color.rgb(18, 24, 38))
        }
    }

    fun createRoundedBackground(radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            setColor(placeholderColor)
            cornerRadius = radius.coerceAtLeast(0f)
        }
    }

    /**
     * Returns the default drawable id, a File, or whatever UrlResolver gives for a URL, so callers
     * must pass the result straight to Glide. A cached video thumbnail is used only when a context
     * is given and the file is non-empty.
     */
    fun resolveModel(context: Context?, path: String): Any {
        val clean = WallpaperUtils.stripVideoPrefix(path)
        // The check runs after the video prefix is stripped, so a prefix around "default" still
        // selects the bundled drawable.
        if (clean.isBlank() || clean == "default") return R.drawable.default_wp
        if (context != null && WallpaperUtils.isVideoUrl(clean)) {
            val thumb = getThumbnailFile(context, clean)
            if (thumb.isFile && thumb.length() > 0) return thumb
        }
        return if (clean.startsWith("http://") || clean.startsWith("https://")) {
            UrlResolver.resolveDisplayUrl(clean)
        } else {
            val local = File(clean)
            // A missing local file falls back to the default drawable instead of failing in Glide.
            if (local.exists()) local else R.drawable.default_wp
        }
    }

    /**
     * Prefers WallpaperUtils' lookup; otherwise uses the stripped path itself, but only if
     * isVideoFile accepts it.
     */
    fun findLocalFile(context: Context, path: String): File? {
        val local = WallpaperUtils.getLocalFileOrNull(context, path)
        if (local != null) return local
        val cached = File(WallpaperUtils.stripVideoPrefix(path))
        return cached.takeIf { WallpaperUtils.isVideoFile(it) }
    }

    // ────────────── 同步加载 ──────────────

    /**
     * 同步加载位图。
     * 本地视频文件：先检查缩略图缓存，没有再生成。
     */
    fun loadBitmap(context: Context, path: String, w: Int, h: Int, exact: Boolean): Bitmap? {
        if (path.isBlank()) return null

        // 本地视频：先查缩略图缓存，没有再帧提取
        if (WallpaperUtils.isVideoUrl(path)) {
            val thumbFile = getThumbnailFile(context, path)
            if (thumbFile.isFile && thumbFile.length() > 0) {
                val bmp = decodeSampledBitmap(thumbFile, w, h, exact)
                if (bmp != null) return bmp
            }
            // With no usable thumbnail, a frame is taken from the video; if neither lookup finds
            // the file, the result is null.
            val vidFile = findLocalFile(context, path)
                ?: WallpaperUtils.getLocalWallpaper(context, path)
                ?: return null
            return VideoThumbnails.createThumbnail(vidFile.absolutePath, w, h)
        }

        // 本地图片：文件解码 + EXIF + 缩放
        val localFile = File(path)
        // URLs are excluded so that a remote string is never decoded as a path; empty files also
        // skip to the remote step.
        if (localFile.isFile && localFile.length() > 0 && !path.startsWith("http://") && !path.startsWith("https://")) {
            val bmp = decodeSampledBitmap(localFile, w, h, exact)
            if (bmp != null) return bmp
        }

        // 远程：仅后台线程，通过 Glide 同步加载
        if (Looper.myLooper() == Looper.getMainLooper()) return null
        return try {
            runCatching {
                Glide.with(context.applicationContext)
                    .asBitmap()
                    .load(resolveModel(context, path))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .let {
                        if (exact) it.centerCrop()
                        else it.fitCenter()
                    }
                    .submit(if (w < 1) 1 else w, if (h < 1) 1 else h)
                    .get()
            }.getOrNull()
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * BitmapFactory 解码 + EXIF 旋转 + 缩放。
     */
    private fun decodeSampledBitmap(file: File, targetWidth: Int, targetHeight: Int, exact: Boolean): Bitmap? {
        // Any exception gives null, and the return null calls inside leave the whole function.
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            // The bounds pass reads only the size; a non-positive size means the file could not be
            // decoded.
            val sw = bounds.outWidth; if (sw <= 0) return null
            val sh = bounds.outHeight; if (sh <= 0) return null

            var sampleSize = 1
            // The sample size doubles while the halved source still covers the target. For a
            // 4000x3000 source and a 1000x750 target, hw=2000 and hh=1500; size 1 passes, size 2
            // passes (1000, 750), and size 4 fails, so 4 is used and the decode is 1000x750.
            if (sw > targetWidth || sh > targetHeight) {
                val hw = sw / 2; val hh = sh / 2
                while (hw / sampleSize >= targetWidth && hh / sampleSize >= targetHeight)
                    sampleSize *= 2
            }
            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inJustDecodeBounds = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            var bitmap = BitmapFactory.decodeFile(file.absolutePath, decodeOptions) ?: return null

            // EXIF read errors and all other orientation values, mirrored ones included, count as
            // no rotation.
            val rotation = runCatching {
                when (ExifInterface(file.absolutePath)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }
            }.getOrDefault(0)

            if (rotation != 0) {
                val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
                val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                // createBitmap can return the same instance, so the source is recycled only when a
                // new bitmap was made.
                if (rotated !== bitmap) bitmap.recycle()
                bitmap = rotated
            }

            // Exact mode returns the sampled bitmap, which may be larger than the target;
            // otherwise it is scaled, with 1920x1080 standing in for non-positive sizes.
            if (exact) bitmap
            else VideoThumbnails.scaleBitmap(bitmap,
                if (targetWidth > 0) targetWidth else 1920,
                if (targetHeight > 0) targetHeight else 1080)
        }.getOrNull()
    }

    // ────────────── 加载入口 ──────────────

    fun loadWallpaper(path: String, view: RoundedImageView, snapshotPath: String?) {
        if (path.isBlank()) return
        // The snapshot is trimmed, and a blank one counts as absent.
        val snapshot = snapshotPath?.trim().takeUnless { it.isNullOrBlank() }

        val isVideo = WallpaperUtils.isVideoUrl(path)
        val cleanPath = path

        // Videos, and snapshot paths that have a snapshot, load from a local file if one exists;
        // everything else goes straight to Glide.
        if (isVideo || (snapshot != null && (WallpaperUtils.isSnapshotUrl(cleanPath) || path == snapshot))) {
            val effectivePath = snapshot ?: cleanPath
            val localFile = findLocalFile(view.context, effectivePath)
            if (localFile != null) {
                loadFileInto(localFile, view)
            } else {
                view.setImageDrawable(placeholderDrawable(0f))
                // Records the path this view is waiting for; clearImage resets this tag.
                view.setTag(R.id.wallpaper_target, effectivePath)
                executor.execute(DispatchRunnable(view, effectivePath, effectivePath, 11))
            }
        } else {
            Glide.with(view.context).load(resolveModel(view.context, path)).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontAnimate().placeholder(placeholderDrawable(0f)).error(placeholderDrawable(0f)).into(view)
        }
    }

    /**
     * Shows the file at full resolution with no transformation.
     */
    fun loadFileInto(file: File, view: RoundedImageView) {
        Glide.with(view.context).load(file).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .dontAnimate().dontTransform().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            .placeholder(placeholderDrawable(0f)).error(placeholderDrawable(0f)).into(view)
    }

    fun loadWithRadius(model: Any?, view: ImageView, isDownsample: Boolean, radius: Float) {
        val request = Glide.with(view.context).load(model).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .dontAnimate()
            .placeholder(placeholderDrawable(radius))
            .error(placeholderDrawable(radius))
        // The radius is cut to an Int, so 0.5 gives 0 and no rounding transform, yet the
        // placeholder is still rounded because 0.5 > 0.
        val options = when {
            radius.toInt() > 0 -> {
                if (isDownsample) request.transform(CenterCrop(), RoundedCorners(radius.toInt()))
                else request.transform(FitCenter(), RoundedCorners(radius.toInt()))
            }
            isDownsample -> request.centerCrop()
            else -> request.fitCenter()
        }
        // Every request is capped at 960x540, whatever size the view has.
        options.override(960, 540).into(view)
    }

    /**
     * Samples about an 8x8 grid of pixels. A 100x50 bitmap gives steps 12 and 6, so 9x9 = 81
     * samples. Each sample gets integer luma (299R+587G+114B)/1000, and the image counts as dark
     * when the average is below 18 of 255; empty bitmaps count as dark.
     */
    fun isDarkBitmap(bitmap: Bitmap): Boolean {
        if (bitmap.width <= 0 || bitmap.height <= 0) return true
        val pixels = ArrayList<Int>(64)
        val xStep = (bitmap.width / 8).coerceAtLeast(1)
        val yStep = (bitmap.height / 8).coerceAtLeast(1)
        for (y in 0 until bitmap.height step yStep) {
            for (x in 0 until bitmap.width step xStep) {
                pixels.add(bitmap.getPixel(x, y))
            }
        }
        if (pixels.isEmpty()) return true
        val avgLum = pixels.sumOf {
            ((0xFF and (it shr 16)) * 299 + (0xFF and (it shr 8)) * 587 + (0xFF and it) * 114) / 1000L
        } / pixels.size
        return avgLum < 18L
    }

    fun preloadImage(context: Context, path: String, width: Int, height: Int) {
        // Blank and "default" paths need no preload, since they resolve to the bundled drawable.
        if (path.isBlank() || path == "default") return
        if (WallpaperUtils.isVideoUrl(path)) {
            executor.execute(ImageLoadRunnable(context, path, width, height))
        } else {
            // Preload errors are swallowed, so a bad path only means no warm cache.
            runCatching {
                Glide.with(context.applicationContext)
                    .load(resolveModel(context, path))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .preload(
                        if (width < 1) 1 else width,
                        if (height < 1) 1 else height
                    )
            }
        }
    }

    /**
     * Creates the cache directory on demand. The name is the stripped path's hashCode read as an
     * unsigned 32-bit hex value, so a hashCode of -1 gives "ffffffff"; paths that share a hash
     * share one file.
     */
    fun getThumbnailFile(context: Context, url: String): File {
        val dir = File(context.cacheDir, "wallpaper_thumbs")
        if (!dir.exists()) dir.mkdirs()
        val hash = (WallpaperUtils.stripVideoPrefix(url).hashCode().toLong() and 0xFFFFFFFFL).toString(16)
        return File(dir, "thumb_${hash}_card.jpg")
    }

    fun clearImage(target: ImageView) {
        // Clears both the keyed tag and the default tag, then cancels any Glide load, ignoring
        // failures.
        target.setTag(R.id.wallpaper_target, null)
        target.setTag(null)
        runCatching { Glide.with(target.context).clear(target) }
    }
}
