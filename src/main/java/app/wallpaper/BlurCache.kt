/*
 * Keeps blurred and tinted 480x270 wallpaper bitmaps in a six-entry memory cache and as PNG files
 * under the app cache directory, and builds missing ones on a single background thread. Every
 * lookup goes through one string key made from source, radius, tint color and tint alpha, so
 * memory and disk entries for the same inputs always match. load checks memory, then disk, then
 * reuses an untinted blur, and only then decodes and blurs the source. Concurrent requests for one
 * key share a single job through pendingCallbacks. Results always reach callers through posts to
 * the main looper.
 */
package app.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import app.cloudpush.NamedThreadFactory
import app.remoteimage.BitmapBlur
import app.ui.misc.WallpaperLoader
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

object BlurCache {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(11))

    /**
     * Adapts a result callback for a thread that blocks on the latch: it stores the bitmap in the
     * shared ref before counting down, so the waiter reads the value once await returns.
     */
    class LatchCallback(
        private val ref: Ref.ObjectRef<Bitmap?>,
        private val latch: CountDownLatch,
    ) : (Bitmap?) -> Unit {
        override fun invoke(bitmap: Bitmap?) {
            ref.element = bitmap
            latch.countDown()
        }
    }

    /**
     * Every entry counts as 1, so the cache holds at most six bitmaps whatever their pixel size.
     */
    val memoryCache = object : LruCache<String, Bitmap>(6) {
        override fun sizeOf(key: String, value: Bitmap) = 1
    }

    private val backgroundColor = Color.parseColor("#101726")

    // Callbacks waiting for a result that is already being produced, by cache key.
    private val pendingCallbacks = LinkedHashMap<String, MutableList<(Bitmap?) -> Unit>>()

    /**
     * Reads only memory, and treats a recycled entry as a miss so callers never get a bitmap that
     * can no longer be drawn.
     */
    fun getCached(
        source: String,
        radius: Int,
        tintColor: Int,
        tintAlpha: Int,
    ): Bitmap? {
        val key = cacheKey(source, radius, tintColor, tintAlpha)
        synchronized(memoryCache) {
            return memoryCache.get(key)?.takeUnless { it.isRecycled }
        }
    }

    /**
     * Uses the radius-20 untinted key, then falls back to the PNG on disk and promotes a decoded
     * file into memory so the next call skips the disk.
     */
    fun getOrLoad(
        context: Context,
        source: String,
    ): Bitmap? {
        getCached(source, 20, Color.TRANSPARENT, 0)?.let { return it }
        val key = cacheKey(source, 20, Color.TRANSPARENT, 0)
        val cached = runCatching {
            val file = cacheFile(context, key)
            if (file.isFile && file.length() > 0) {
                BitmapFactory.decodeFile(file.absolutePath)
            } else {
                null
            }
        }.getOrNull()
        return cached?.also { bitmap ->
            synchronized(memoryCache) { memoryCache.put(key, bitmap) }
        }
    }

    /**
     * Looks up the default look, radius 20 with backgroundColor at alpha 140, which is also the
     * key createGradient and createSolid store under.
     */
    fun getDefaultCached(sourceKey: String): Bitmap? =
        getCached(
            source = sourceKey,
            radius = 20,
            tintColor = backgroundColor,
            tintAlpha = 140,
        )

    /**
     * Same default key as getDefaultCached, with a disk fallback; a blank or whitespace-only
     * source returns null without touching disk.
     */
    fun lookupCached(context: Context, source: String): Bitmap? {
        val key = source.trim()
        if (key.isBlank()) return null
        getDefaultCached(key)?.let { return it }
        val cacheKey = cacheKey(
            sourceKey = key,
            radius = 20,
            tintColor = backgroundColor,
            tintAlpha = 140,
        )
        val diskBitmap = decodeFile(context, cacheKey)?.takeUnless { it.isRecycled } ?: return null
        synchronized(memoryCache) { memoryCache.put(cacheKey, diskBitmap) }
        return diskBitmap
    }

    fun loadDefault(
        context: Context,
        source: String,
        onResult: (Bitmap?) -> Unit,
    ) {
        load(
            context = context,
            source = source,
            radius = 20,
            tintColor = Color.TRANSPARENT,
            tintAlpha = 0,
            onResult = onResult,
        )
    }

    /**
     * Tries memory, then disk, then the pending-job map, then an untinted base, and only then
     * starts a full decode and blur. onResult is always posted to the main looper, even on a cache
     * hit or a blank source.
     */
    fun load(
        context: Context,
        source: String,
        radius: Int,
        tintColor: Int,
        tintAlpha: Int,
        onResult: (Bitmap?) -> Unit,
    ) {
        val key = source.trim()
        if (key.isBlank()) {
            mainHandler.post { onResult(null) }
            return
        }

        // Both names resolve to the built-in wallpaper, cached under the single key
        // builtin:bg_home.
        if (key == "default" || key == "builtin:bg_home") {
            getCached("builtin:bg_home", radius, tintColor, tintAlpha)?.let { cached ->
                mainHandler.post { onResult(cached) }
                return
            }
            WallpaperLoader.loadBuiltinWallpaperAsync(context) { source ->
                if (source == null || source.isRecycled) {
                    mainHandler.post { onResult(null) }
                    return@loadBuiltinWallpaperAsync
                }
                // With the default radius and tint, the loaded built-in bitmap is fitted to the
                // frame before requestBlur is called.
                if (radius == 20 &&
                    tintColor == backgroundColor &&
                    tintAlpha == 140
                ) {
                    requestBlur("builtin:bg_home", fitToFrame(source), radius, tintColor, tintAlpha, onResult)
                } else {
                    requestBlur("builtin:bg_home", source, radius, tintColor, tintAlpha, onResult)
                }
            }
            return
        }

        getCached(key, radius, tintColor, tintAlpha)?.let { cached ->
            mainHandler.post { onResult(cached) }
            return
        }

        // For example, source " a.jpg " with radius 20 and no tint gives the key a.jpg_r20_c0_a0.
        val cacheKey = cacheKey(key, radius, tintColor, tintAlpha)
        decodeFile(context, cacheKey)?.also { bitmap ->
            synchronized(memoryCache) { memoryCache.put(cacheKey, bitmap) }
            mainHandler.post { onResult(bitmap) }
            return
        }

        // The first caller for a key registers the list and starts the work; later callers only
        // append and return, and deliver later empties the list for all of them at once.
        synchronized(pendingCallbacks) {
            val pending = pendingCallbacks[cacheKey]
            if (pending != null) {
                pending.add(onResult)
                return
            }
            pendingCallbacks[cacheKey] = mutableListOf(onResult)
        }

        // A tinted result can be built from the untinted blur of the same source.
        val tintRadius = if (tintAlpha <= 0) {
            null
        } else {
            val tintBaseKey = cacheKey(key, radius, Color.TRANSPARENT, 0)
            getCached(key, radius, Color.TRANSPARENT, 0)
                ?: decodeFile(context, tintBaseKey)
        }
        // The untinted blur of the same source and radius is looked up in memory, then on disk;
        // when found, only the tint is applied, so the blur is not run again.
        if (tintRadius != null) {
            executor.execute {
                // Tinting a copy leaves the cached untinted base unchanged when the copy succeeds.
                val output = tintRadius.copy(Bitmap.Config.ARGB_8888, true) ?: tintRadius
                BitmapBlur.tint(output, tintColor, tintAlpha)
                saveToDisk(context, cacheKey, output)
                synchronized(memoryCache) { memoryCache.put(cacheKey, output) }
                deliver(cacheKey, output)
            }
            return
        }

        // Full path: read source bytes, decode, fit to 480x270, blur and tint, then write to disk
        // and memory before notifying waiters.
        executor.execute {
            val source = runCatching {
                val raw = WallpaperLoader.readBuiltinWallpaperBytes(context, key)
                    ?: WallpaperLoader.readBundledWallpaperBytes(context, key)
                // The URI read runs only when neither byte source returned data.
                val bmp = if (raw != null) BitmapFactory.decodeByteArray(raw, 0, raw.size) else null
                    ?: WallpaperLoader.readFromUri(context, key, 1280, 720)
                bmp?.let(::fitToFrame)
            }.getOrNull()

            if (source == null) {
                deliver(cacheKey, null)
                return@execute
            }

            // A mutable copy is needed because blur and tint draw into the bitmap in place.
            val output = runCatching { source.copy(Bitmap.Config.ARGB_8888, true) }.getOrNull() ?: source.takeUnless { it.isRecycled }
            if (output == null) {
                deliver(cacheKey, null)
                return@execute
            }

            BitmapBlur.applyBlurAndTint(output, radius, tintColor, tintAlpha)
            // The same output is also written under a second key made of the source and radius
            // alone.
            saveToDisk(context, "${key}_r$radius", output)
            saveToDisk(context, cacheKey, output)
            synchronized(memoryCache) { memoryCache.put(cacheKey, output) }
            deliver(cacheKey, output)
        }
    }

    /**
     * Blurs a bitmap the caller already holds. The result goes to memory only, never to disk, and
     * shares the pending-job dedupe with load.
     */
    fun requestBlur(
        sourceKey: String,
        bitmap: Bitmap,
        radius: Int = 20,
        tintColor: Int = backgroundColor,
        tintAlpha: Int = 140,
        onResult: (Bitmap?) -> Unit,
    ) {
        if (bitmap.isRecycled) {
            mainHandler.post { onResult(null) }
            return
        }

        getCached(sourceKey, radius, tintColor, tintAlpha)?.let { cached ->
            mainHandler.post { onResult(cached) }
            return
        }

        val cacheKey = cacheKey(sourceKey, radius, tintColor, tintAlpha)
        synchronized(pendingCallbacks) {
            val pending = pendingCallbacks[cacheKey]
            if (pending != null) {
                pending.add(onResult)
                return
            }
            pendingCallbacks[cacheKey] = mutableListOf(onResult)
        }

        // The copy is taken on the calling thread, before handing work to the executor, so the
        // caller keeps its own bitmap untouched.
        val copy = runCatching { bitmap.copy(Bitmap.Config.ARGB_8888, true) }.getOrNull()

        if (copy == null) {
            // deliver still runs on failure, so every waiter registered above gets null instead of
            // staying in the map.
            deliver(cacheKey, null)
            return
        }

        executor.execute {
            BitmapBlur.applyBlurAndTint(copy, radius, tintColor, tintAlpha)
            synchronized(memoryCache) { memoryCache.put(cacheKey, copy) }
            deliver(cacheKey, copy)
        }
    }

    /**
     * Warms both caches for the default look; the empty callback discards the result.
     */
    fun preload(context: Context, source: String) {
        load(
            context = context,
            source = source,
            radius = 20,
            tintColor = backgroundColor,
            tintAlpha = 140,
            onResult = { },
        )
    }

    /**
     * Draws a diagonal gradient with the default tint over it and stores it under the default key,
     * so lookups with that key return it next time; no blur is applied.
     */
    fun createGradient(from: Int, to: Int): Bitmap {
        val key = "grad_${from}_$to"
        getDefaultCached(key)?.let { return it }

        val width = 480
        val height = 270
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            shader = LinearGradient(0f, 0f, width.toFloat(), height.toFloat(), from, to, Shader.TileMode.CLAMP)
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        val tintPaint = Paint().apply {
            color = backgroundColor
            alpha = 140.coerceIn(0, 255)
        }
        // This overlay gives a gradient the same darkening that blurred wallpapers get.
        Canvas(bitmap).drawRect(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat(), tintPaint)

        synchronized(memoryCache) {
            memoryCache.put(
                cacheKey(key, 20, backgroundColor, 140),
                bitmap,
            )
        }
        return bitmap
    }

    /**
     * Fills the frame with one color, applies the default tint overlay and caches it under the
     * default key, as createGradient does.
     */
    fun createSolid(color: Int): Bitmap {
        val key = "solid_$color"
        getDefaultCached(key)?.let { return it }

        val bitmap = Bitmap.createBitmap(
            480,
            270,
            Bitmap.Config.ARGB_8888,
        )
        bitmap.eraseColor(color)
        val tintPaint = Paint().apply {
            this.color = backgroundColor
            alpha = 140.coerceIn(0, 255)
        }
        Canvas(bitmap).drawRect(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat(), tintPaint)

        synchronized(memoryCache) {
            memoryCache.put(
                cacheKey(key, 20, backgroundColor, 140),
                bitmap,
            )
        }
        return bitmap
    }

    /**
     * The source is trimmed so keys that differ only by surrounding spaces share one entry.
     */
    fun cacheKey(
        sourceKey: String,
        radius: Int,
        tintColor: Int,
        tintAlpha: Int,
    ): String {
        return "${sourceKey.trim()}_r${radius}_c${tintColor}_a$tintAlpha"
    }

    // The file name is the MD5 of the key, or its unsigned hash code if MD5 fails.
    private fun cacheFile(context: Context, cacheKey: String): File {
        // The directory is created on demand, so the first save works on a fresh install.
        val dir = File(context.cacheDir, "wallpaper_blur").apply { if (!exists()) mkdirs() }
        // On the fallback path the hash becomes an unsigned 32-bit value in hex, so a hash of -1
        // gives ffffffff.
        val name = runCatching {
            MessageDigest.getInstance("MD5")
                .digest(cacheKey.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }.getOrDefault(cacheKey.hashCode().toLong().and(0xffff_ffffL).toString(16))
        return File(dir, "${name}.png")
    }

    /**
     * Write failures are swallowed, so a full disk only loses the disk copy while the memory copy
     * still works.
     */
    fun saveToDisk(context: Context, cacheKey: String, bitmap: Bitmap) {
        runCatching {
            cacheFile(context, cacheKey).outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        }
    }

    /**
     * A missing or empty file, or any decode error, gives null, which callers treat as a cache
     * miss.
     */
    private fun decodeFile(context: Context, cacheKey: String): Bitmap? =
        runCatching {
            val file = cacheFile(context, cacheKey)
            if (file.isFile && file.length() > 0) {
                BitmapFactory.decodeFile(file.absolutePath)
            } else {
                null
            }
        }.getOrNull()

    // Scales the source to cover 480x270 and crops the center.
    fun fitToFrame(source: Bitmap): Bitmap {
        val dstW = 480
        val dstH = 270
        // An exact-size source is still copied, so the caller gets a mutable bitmap that is
        // separate from the source.
        if (source.width == dstW && source.height == dstH) {
            return source.copy(Bitmap.Config.ARGB_8888, true) ?: source
        }

        // Taking the larger ratio makes both sides at least cover the frame; for a 1000x1000
        // source the ratio is 0.48, giving 480x480.
        val ratio = maxOf(dstW / source.width.toFloat(), dstH / source.height.toFloat())
        val scaledW = (source.width * ratio).toInt().coerceAtLeast(dstW)
        val scaledH = (source.height * ratio).toInt().coerceAtLeast(dstH)
        val scaled = Bitmap.createScaledBitmap(source, scaledW, scaledH, true)
        // With 480x480 the crop starts at left 0 and top 105, keeping the vertical middle.
        val left = ((scaledW - dstW) / 2).coerceIn(0, (scaledW - dstW).coerceAtLeast(0))
        val top = ((scaledH - dstH) / 2).coerceIn(0, (scaledH - dstH).coerceAtLeast(0))
        val cropped = Bitmap.createBitmap(scaled, left, top, dstW, dstH)
        // The scaled intermediate is recycled only when it is neither the returned crop nor the
        // caller's source.
        if (scaled !== cropped && scaled !== source) {
            scaled.recycle()
        }
        return cropped
    }

    /**
     * The list is removed under the lock before the callbacks run, so a request that arrives
     * afterwards starts a new job instead of joining a finished one.
     */
    fun deliver(cacheKey: String, bitmap: Bitmap?) {
        val callbacks = synchronized(pendingCallbacks) {
            pendingCallbacks.remove(cacheKey).orEmpty().toList()
        }
        mainHandler.post { callbacks.forEach { it(bitmap) } }
    }
}
