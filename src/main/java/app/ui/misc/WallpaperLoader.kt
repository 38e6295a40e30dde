/*
 * Loads the launcher's wallpaper for the screens, dialogs and caches that show it. The current
 * wallpaper (WallpaperUtils' stored value, else the desktop background config) is resolved to a
 * Background: a built-in preset gradient, a video, an image, a gradient, a colour or none (the
 * built-in home picture). Bitmaps come from the built-in drawable, the bundled theme assets, local
 * files and remote URLs (through WallpaperImageLoader), blurred and tinted by BlurCache; results
 * are always delivered on the main thread. applyWallpaperToView puts that backdrop behind a
 * screen as its first child.
 */
package app.ui.misc

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import app.cloudpush.NamedThreadFactory
import app.launcher.DesktopConfigStore
import app.network.UrlResolver
import app.remoteimage.BundledThemes
import app.remoteimage.RemoteImageLoader
import app.wallpaper.BlurCache
import app.wallpaper.WallpaperImageLoader
import app.wallpaper.WallpaperUtils
import com.sydavex.launcher.R
import java.util.concurrent.Executors

object WallpaperLoader {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(11))

    /** Colour shown where no wallpaper picture is available. */
    private val fallbackColor = Color.parseColor("#101726")

    /** A dialog window without frame, dim or background, covering the screen. */
    fun makeWindowTransparent(window: Window?) {
        window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setDimAmount(0f)
    }

    /** Gives a full-screen dialog's root the launcher's blurred wallpaper as its backdrop. */
    fun setupDialogBackground(dialog: Dialog, root: ViewGroup) {
        makeWindowTransparent(dialog.window)
        applyWallpaperToView(root, root)
    }

    /**
     * Adds an image view at index 0 of target showing the blurred wallpaper: the cached picture
     * at once when there is one, else the fallback colour until the load finishes. owner is the
     * screen the backdrop belongs to (target itself for the callers).
     */
    fun applyWallpaperToView(target: ViewGroup, owner: View) {
        val image = ImageView(target.context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(fallbackColor)
        }
        target.addView(image, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val context = target.context
        val source = resolveWallpaperSource(context, true)
        getCacheKeys(context, source).firstNotNullOfOrNull { BlurCache.getDefaultCached(it) }?.let {
            image.setImageBitmap(it)
            return
        }
        loadWallpaperAsync(context, true) { bitmap -> image.setImageBitmap(bitmap) }
    }

    /**
     * The wallpaper in effect. allowRandom is taken from callers that accept any source kind;
     * every source is resolved the same way.
     */
    fun resolveWallpaperSource(context: Context, allowRandom: Boolean): Background {
        val preferences = DesktopConfigStore(context.applicationContext)
        val stored = preferences.getWallpaper().trim()
        val source = WallpaperUtils.stripVideoPrefix(stored)
        if (source.isNotBlank() && source != "default") {
            if (WallpaperUtils.builtinPresets.any { it.wallpaperId == source }) return Background.BuiltinGradient(source)
            return if (WallpaperUtils.isVideoUrl(stored)) Background.VideoFrame(source) else Background.Image(source)
        }
        val bg = preferences.getBgConfig()
        val media = bg.bgImage.ifBlank { bg.localImagePath }.trim()
        return when {
            bg.isVideoBackground() && media.isNotBlank() -> Background.VideoFrame(WallpaperUtils.stripVideoPrefix(media))
            bg.bgType == "gradient" -> Background.Gradient(bg.gradientStart, bg.gradientEnd)
            bg.getColor() != null -> Background.Solid(bg.getColor()!!)
            media.isNotBlank() -> Background.Image(media)
            else -> Background.NoBackground
        }
    }

    /** The local copy of an image source where one exists (cache or bundled theme), else the source. */
    fun resolveWallpaperPath(context: Context, source: String): String {
        val value = WallpaperUtils.stripVideoPrefix(source)
        if (UrlResolver.isRemoteUrl(value)) return RemoteImageLoader.getLocalPath(context, value) ?: value
        return BundledThemes.extractBundledTheme(context, value)?.absolutePath ?: value
    }

    /** The keys the blurred picture of source may be cached under. */
    fun getCacheKeys(context: Context, source: Background): List<String> = when (source) {
        is Background.Image -> listOf(resolveWallpaperPath(context, source.source), source.source)
        is Background.VideoFrame -> listOf("video-frame:" + WallpaperUtils.stripVideoPrefix(source.source))
        is Background.BuiltinGradient -> WallpaperUtils.builtinPresets.filter { it.wallpaperId == source.id }
            .map { "grad_${it.startColor}_${it.endColor}" }
        is Background.Gradient -> listOf("grad_${parseColor(source.start)}_${parseColor(source.end)}")
        is Background.Solid -> listOf("solid_${parseColor(source.color)}")
        Background.NoBackground -> listOf("builtin:bg_home")
    }.filter { it.isNotBlank() }.distinct()

    /** The drawn picture of a gradient or colour source (cached by BlurCache), or null for the others. */
    fun resolveFallbackBitmap(context: Context, source: Background): Bitmap? = when (source) {
        is Background.BuiltinGradient -> WallpaperUtils.builtinPresets.firstOrNull { it.wallpaperId == source.id }
            ?.let { BlurCache.createGradient(it.startColor, it.endColor) }
        is Background.Gradient -> BlurCache.createGradient(parseColor(source.start), parseColor(source.end))
        is Background.Solid -> BlurCache.createSolid(parseColor(source.color))
        else -> null
    }

    /** The built-in home picture, decoded full size; null when it cannot be decoded. */
    fun decodeDefaultWallpaper(context: Context): Bitmap? =
        runCatching { BitmapFactory.decodeResource(context.resources, R.drawable.wallpaper_default) }.getOrNull()

    /** Tells callback on the main thread that there is no picture. */
    fun runOnMainThread(callback: (Bitmap?) -> Unit) {
        mainHandler.post { callback(null) }
    }

    fun loadBuiltinWallpaperAsync(context: Context, callback: (Bitmap?) -> Unit) {
        val app = context.applicationContext
        executor.execute {
            val bitmap = decodeDefaultWallpaper(app)
            mainHandler.post { callback(bitmap) }
        }
    }

    /** The blurred built-in home picture (the backdrop used when no wallpaper is set). */
    fun loadDefaultArtAsync(context: Context, callback: (Bitmap?) -> Unit) {
        BlurCache.loadDefault(context.applicationContext, "builtin:bg_home", callback)
    }

    /**
     * Loads the current wallpaper's picture (a video's frame, a gradient's or colour's drawing),
     * blurred when blurred is true, and hands it to callback on the main thread when there is one.
     */
    fun loadWallpaperAsync(context: Context, blurred: Boolean, callback: (Bitmap) -> Any?) {
        val app = context.applicationContext
        val deliver: (Bitmap?) -> Unit = { bitmap -> if (bitmap != null && !bitmap.isRecycled) callback(bitmap) }
        val source = resolveWallpaperSource(app, true)
        resolveFallbackBitmap(app, source)?.let { bitmap ->
            mainHandler.post { deliver(bitmap) }
            return
        }
        val key = getCacheKeys(app, source).firstOrNull() ?: return
        executor.execute {
            val picture = when (source) {
                Background.NoBackground -> decodeDefaultWallpaper(app)
                is Background.VideoFrame -> WallpaperImageLoader.loadBitmap(app, source.source, 480, 270, true)
                else -> readFromUri(app, key, 1280, 720)
            }
            when {
                picture == null -> mainHandler.post { deliver(null) }
                blurred -> BlurCache.requestBlur(key, picture, onResult = deliver)
                else -> mainHandler.post { deliver(picture) }
            }
        }
    }

    /** The raw bytes of the built-in home picture when key names it, else null. */
    fun readBuiltinWallpaperBytes(context: Context, key: String): ByteArray? {
        if (key != "default" && key != "builtin:bg_home") return null
        return runCatching { context.resources.openRawResource(R.drawable.wallpaper_default).use { it.readBytes() } }.getOrNull()
    }

    /** The bytes of a bundled theme background (assets theme/ktv_bg_*.webp) when key names one. */
    fun readBundledWallpaperBytes(context: Context, key: String): ByteArray? =
        runCatching { BundledThemes.extractBundledTheme(context, key)?.readBytes() }.getOrNull()

    /** Decodes a local file, a video frame or a remote picture at about width x height. */
    fun readFromUri(context: Context, key: String, width: Int, height: Int): Bitmap? =
        runCatching { WallpaperImageLoader.loadBitmap(context, key, width, height, false) }.getOrNull()

    private fun parseColor(value: String): Int = runCatching { Color.parseColor(value.trim()) }.getOrDefault(fallbackColor)
}
