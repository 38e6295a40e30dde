/*
 * Shows a full-screen screensaver whose content depends on the configured mode: local custom
 * files, the current wallpaper with a chain of fallbacks, or a curated remote playlist. Each
 * attach to a window picks the mode, shows the first item and may schedule a carousel. A single
 * ImageView sits above an optional video layer, which is inserted at index 0 so it stays behind
 * the image. The ImageView hides once the first video frame arrives. A black overlay dims
 * everything, and a clock widget sits on top. Async image loads and video callbacks check a tag,
 * the current video URL or an attach counter, so results from a replaced item are dropped.
 */
package com.sydavex.launcher.ui.screensaver

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.background.ThemeScreenAction
import app.iconloader.DelayedTask
import app.launcher.DesktopConfigStore
import app.memory.PeriodicTask
import app.platform.MediaCodecFilter
import app.remoteimage.RemoteImageLoader
import app.screensaver.ClockPositions
import app.screensaver.RemoteScreensaverItem
import app.screensaver.ScreensaverManager
import app.numeric.trimScreensaverCache
import app.wallpaper.WallpaperImageLoader
import app.wallpaper.WallpaperUtils
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.platform.wallpaper.VideoWallpaperLayer
import net.pelnemex.Clock
import java.io.File

/**
 * 熄屏显示视图。根据桌面配置显示：
 * - wallpaper：显示当前壁纸（图片或视频）
 * - curated：播放精选屏保
 * - custom：播放自定义文件（单个或轮播）
 */
class ScreensaverView(
    activity: LauncherActivity,
    val preferences: DesktopConfigStore,
    val clock: Clock,
    val onKeyPressed: () -> Unit,
) : FrameLayout(activity) {

    /**
     * Center-crop fills the screen with local bitmaps, posters and remote images, trimming the
     * edges rather than letterboxing.
     */
    val imageView = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    val clockWidget = ScreensaverClockWidget(activity, preferences, { clock.now() })
    /**
     * Uses the main looper, so carousel and refresh tasks posted here run on the UI thread that
     * owns these views.
     */
    val clockHandler = Handler(Looper.getMainLooper())
    private var overlayView: View? = null
    /**
     * Holds only bitmaps decoded in this class, which replaceBitmap may recycle. Bitmaps from
     * RemoteImageLoader are set directly, with this left null, so they are never recycled here.
     */
    private var currentBitmap: Bitmap? = null
    var videoLayer: VideoWallpaperLayer? = null
    private var lastClockStyle: String? = null
    private var lastClockPosition: String? = null
    private var lastClockVisible: Boolean? = null
    /**
     * Identifies the video currently wanted. Video-layer callbacks compare against it and act only
     * if their URL still matches, and hideVideo clears it so pending callbacks become no-ops.
     */
    var currentUrl = ""
    /**
     * Limits showWallpaper to one real attempt per attach. Failure paths that call it again fall
     * through to a black screen instead of looping.
     */
    private var wallpaperRequested = false
    /**
     * Incremented on every attach. The async curated-config callback captures its value and
     * ignores results if the view has been reattached since.
     */
    internal var attachCount = 0
    /**
     * Index into either customFiles or playlist, depending on the mode chosen at attach time.
     */
    var currentIndex = 0
    var customFiles: List<File> = emptyList()
    var playlist: List<RemoteScreensaverItem> = emptyList()

    private val refreshRunnable = PeriodicTask(3, this)
    // 轮播定时切换
    private val carouselRunnable = DelayedTask(3, this)
    private val settingsListener = ThemeScreenAction(11, this)

    init {
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
        keepScreenOn = true
        setBackgroundColor(Color.BLACK)

        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // 亮度遮罩（黑色蒙版）：50-100%，100%=不加遮罩
        val overlay = View(activity).apply {
            isFocusable = false
            isClickable = false
        }
        // The stored brightness is clamped to 50–100 before it becomes overlay alpha.
        val brightness = preferences.launcherPrefs.getInt("screensaver_brightness", 90).coerceIn(50, 100)
        // Each missing percent adds 2.55 alpha, truncated. For example, 90 gives (10 × 2.55) =
        // 25.5, so alpha is 25, and 50 gives 127. At 100 the overlay is fully transparent.
        val alpha = if (brightness >= 100) 0 else ((100 - brightness) * 2.55f).toInt().coerceIn(0, 200)
        overlay.setBackgroundColor(Color.argb(alpha, 0, 0, 0))
        addView(overlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        addView(clockWidget, LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
        ))
        // Runs once at construction so the clock has a style and position before first layout.
        // Later calls skip unchanged values through the last* fields.
        applyClockSettings()

        setOnClickListener { onKeyPressed() }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Every key event is consumed so no key reaches the launcher behind the screensaver, but
        // only ACTION_DOWN fires the callback, so one press with its release triggers it once.
        if (event.action == KeyEvent.ACTION_DOWN) onKeyPressed()
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ScreensaverManager.changeListeners.add(settingsListener)
        applyClockSettings()
        // Removing pending callbacks before starting again keeps a repeated attach from leaving
        // two copies of either task queued on the handler.
        clockHandler.removeCallbacks(refreshRunnable)
        refreshRunnable.run()
        clockHandler.removeCallbacks(carouselRunnable)
        // Clears the one-shot wallpaper guard so this attach may try the wallpaper again.
        wallpaperRequested = false
        val thisAttach = ++attachCount
        val mode = preferences.getScreensaverType()
        val playMode = preferences.getScreensaverPlayMode()
        when (mode) {
            "custom" -> {
                customFiles = trimScreensaverCache(context)
                // The carousel runs only with more than one custom file. With one file, or in
                // single mode, one file is shown statically.
                if (playMode == "carousel" && customFiles.size > 1) {
                    currentIndex = 0
                    showFile(customFiles[0])
                    // The slide interval is raised to at least 3 seconds. A stored 1 becomes 3000
                    // ms, and 10 becomes 10000 ms.
                    val interval = preferences.getScreensaverSlideInterval().coerceAtLeast(3) * 1000L
                    clockHandler.postDelayed(carouselRunnable, interval)
                } else {
                    val customMode = preferences.getScreensaverCustomMode()
                    // A specific path in screensaverCustomMode wins if it exists and is non-empty.
                    // Otherwise, or when the value is "all" or blank, a random file from the list
                    // is picked. If the list is empty too, the screen stays black.
                    val target = when {
                        customMode != "all" && customMode.isNotBlank() ->
                            File(customMode).takeIf { it.exists() && it.length() > 0 }
                        else -> null
                    } ?: customFiles.randomOrNull()
                    if (target != null) showFile(target) else showBlackScreen()
                }
            }
            "wallpaper" -> {
                showWallpaper()
            }
            else -> {
                // 精选屏保：先用缓存配置，再异步加载
                val cached = preferences.launcherPrefs.getString("screensaver_config_json", "").orEmpty()
                // Cached config JSON gives an immediate playlist, or an empty list, which shows
                // black, before the network load finishes.
                loadPlaylist(if (cached.isNotBlank()) ScreensaverManager.parseItems(cached) else emptyList())
                // The async result replaces the playlist only if this attach is still current and
                // the result is non-empty, so a failed refresh keeps the cached items on screen.
                ScreensaverManager.loadConfigAsync(preferences, { items ->
                    if (attachCount == thisAttach && isAttachedToWindow && items.isNotEmpty()) {
                        loadPlaylist(items)
                    }
                }, context)
            }
        }
        // Taking focus lets dispatchKeyEvent receive remote or keyboard keys without a prior
        // touch.
        requestFocus()
    }

    override fun onDetachedFromWindow() {
        // Undoes everything attach set up: the settings listener, both posted tasks, the video
        // layer, and the owned bitmap, which is recycled through replaceBitmap(null).
        ScreensaverManager.changeListeners.remove(settingsListener)
        clockHandler.removeCallbacks(refreshRunnable)
        clockHandler.removeCallbacks(carouselRunnable)
        hideVideo()
        replaceBitmap(null)
        imageView.setImageDrawable(null)
        super.onDetachedFromWindow()
    }

    fun showFile(file: File) {
        // Videos go to the video layer by path. Images are decoded down-sampled, and a failed
        // decode falls back to the wallpaper in wallpaper mode or to black otherwise.
        if (WallpaperUtils.isVideoUrl(file.absolutePath)) {
            showVideo(file.absolutePath, "")
        } else {
            decodeSampledBitmap(file)?.let { bitmap ->
                hideVideo()
                imageView.visibility = View.VISIBLE
                replaceBitmap(bitmap)
            }
                ?: if (preferences.getScreensaverType() == "wallpaper") showWallpaper()
                else showBlackScreen()
        }
    }

    fun showItem(i: Int) {
        if (playlist.isEmpty()) { showBlackScreen(); return }
        // The index wraps with modulo. With 3 items, i = 5 shows item 2, and the next item
        // preloaded is (5 + 1) % 3 = 0.
        val item = playlist[i % playlist.size]
        val url = item.url
        val mediaType = item.mediaType
        if (WallpaperUtils.isVideoSource(url, mediaType)) {
            showVideo(url, item.previewUrl)
        } else {
            showUrl(url)
        }
        // 预加载下一张
        if (playlist.size > 1) {
            val next = playlist[(i + 1) % playlist.size]
            val nextUrl = next.url
            val nextType = next.mediaType
            if (WallpaperUtils.isVideoSource(nextUrl, nextType)) {
                WallpaperUtils.resolveAsync(context, nextUrl, null)
                WallpaperImageLoader.preloadImage(context, nextUrl, 400, 225)
                val posterUrl = WallpaperUtils.pickPreview(nextUrl, next.previewUrl, nextType)
                if (posterUrl.isNotBlank() && !WallpaperUtils.isVideoUrl(posterUrl)) {
                    RemoteImageLoader.preload(context, posterUrl)
                }
            } else {
                RemoteImageLoader.preload(context, nextUrl)
            }
        }
    }

    private fun showWallpaper() {
        // Returns black when called outside wallpaper mode or after a first attempt this attach.
        // Retries from failed loads therefore end here.
        if (preferences.getScreensaverType() != "wallpaper" || wallpaperRequested) {
            showBlackScreen()
            return
        }
        wallpaperRequested = true

        // 优先使用当前壁纸设置，失败时回退
        val wallpaperId = preferences.getWallpaper()

        // default → 使用系统原始壁纸
        if (WallpaperUtils.stripVideoPrefix(wallpaperId) == "default") {
            hideVideo()
            imageView.visibility = View.VISIBLE
            imageView.setImageResource(com.sydavex.launcher.R.drawable.ic_system_wallpaper)
            return
        }

        if (WallpaperUtils.stripVideoPrefix(wallpaperId).isNotBlank()) {
            when {
                WallpaperUtils.isVideoUrl(wallpaperId) -> {
                    // 视频壁纸
                    showVideo(wallpaperId, "")
                    return
                }
                else -> {
                    // 本地图片文件路径
                    val localFile = File(wallpaperId)
                    // An existing non-empty file is decoded. If decoding fails, control falls
                    // through to the preset and background fallbacks below. A path that is not a
                    // local file but is http(s) loads remotely.
                    if (localFile.exists() && localFile.length() > 0) {
                        decodeSampledBitmap(localFile)?.let { bitmap ->
                            hideVideo()
                            imageView.visibility = View.VISIBLE
                            replaceBitmap(bitmap)
                            return
                        }
                    } else if (wallpaperId.startsWith("http://") || wallpaperId.startsWith("https://")) {
                        // 远程图片壁纸
                        showUrl(wallpaperId)
                        return
                    }
                }
            }
        }

        // 回退：检查内置预设
        val builtinPreset = WallpaperUtils.builtinPresets.find { it.wallpaperId == wallpaperId }
        if (builtinPreset != null) {
            hideVideo()
            imageView.visibility = View.VISIBLE
            // Recycles any owned bitmap before the gradient drawable replaces it, since
            // setImageDrawable does not go through replaceBitmap.
            replaceBitmap(null)
            imageView.setImageDrawable(GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(builtinPreset.startColor, builtinPreset.endColor),
            ))
            return
        }

        // 回退到背景配置
        val bg = preferences.getBgConfig()
        // The background config is used only for media backgrounds. An existing local file is
        // preferred as video or decoded image. Otherwise a non-blank remote bgImage URL is loaded.
        // Anything else ends in black.
        if (bg.isMediaType()) {
            val localPath = bg.localImagePath?.takeIf { it.isNotBlank() && MediaCodecFilter.fileExists(it) }
            if (localPath != null) {
                if (WallpaperUtils.isVideoUrl(localPath)) {
                    showVideo(localPath, "")
                    return
                }
                decodeSampledBitmap(File(localPath))?.let { bitmap ->
                    hideVideo()
                    imageView.visibility = View.VISIBLE
                    replaceBitmap(bitmap)
                    return
                }
            } else {
                val bgImage = bg.bgImage
                if (!bgImage.isNullOrBlank()) {
                    showUrl(bgImage)
                    return
                }
            }
        }
        showBlackScreen()
    }

    /** Covers a screen left empty: the wallpaper in wallpaper mode, else black. */
    fun showFallback() = if (preferences.getScreensaverType() == "wallpaper") showWallpaper() else showBlackScreen()

    private fun showUrl(url: String) {
        // Input is trimmed before all checks, so a whitespace-only URL counts as blank.
        val normalizedUrl = url.trim()
        if (normalizedUrl.isBlank()) {
            if (preferences.getScreensaverType() == "wallpaper") showWallpaper() else showBlackScreen()
            return
        }
        if (WallpaperUtils.isVideoUrl(normalizedUrl)) {
            showVideo(normalizedUrl, "")
            return
        }
        val localFile = File(normalizedUrl)
        // A URL that is actually an existing non-empty local file goes through showFile, which
        // decodes locally instead of using the remote loader.
        if (localFile.isFile && localFile.length() > 0) {
            showFile(localFile)
            return
        }
        imageView.visibility = View.VISIBLE
        // The tag records the latest requested URL. The load callback acts only if the tag still
        // matches, so a slow response for an older URL cannot overwrite a newer item.
        imageView.tag = normalizedUrl
        RemoteImageLoader.load(context, normalizedUrl, 1920, 1080) { bitmap ->
            if (imageView.tag == normalizedUrl) {
                if (bitmap != null) {
                    hideVideo()
                    imageView.visibility = View.VISIBLE
                    // Releases the owned bitmap first. The loader's bitmap is then set directly
                    // and stays unowned, so it will not be recycled later.
                    replaceBitmap(null)
                    imageView.setImageBitmap(bitmap)
                } else {
                    // On a failed load in curated mode, the playlist advances to the next item
                    // when there is more than one, so the screensaver does not stick on a broken
                    // entry.
                    if (preferences.getScreensaverType() == "curated") {
                        if (playlist.size > 1) {
                            currentIndex = (currentIndex + 1) % playlist.size
                            showItem(currentIndex)
                        } else {
                            showBlackScreen()
                        }
                    } else if (preferences.getScreensaverType() == "wallpaper") {
                        showWallpaper()
                    } else {
                        showBlackScreen()
                    }
                }
            }
        }
    }

    private fun showVideo(videoUrl: String, previewUrl: String) {
        // The video prefix is stripped so comparisons with currentUrl and the layer source use one
        // stable form of the URL.
        val stableVideoUrl = WallpaperUtils.stripVideoPrefix(videoUrl)
        if (stableVideoUrl.isBlank()) {
            showBlackScreen()
            return
        }
        currentUrl = stableVideoUrl
        // A poster is needed to cover the screen until the first frame. If the preview picked is
        // blank or itself a video, the poster resolved from preferences is used instead.
        var poster = WallpaperUtils.pickPreview(stableVideoUrl, previewUrl, "video")
        if (poster.isBlank() || WallpaperUtils.isVideoUrl(poster)) {
            poster = WallpaperUtils.resolveVideoPoster(preferences, stableVideoUrl)
        }
        imageView.apply {
            if (poster.isNotBlank() && !WallpaperUtils.isVideoUrl(poster)) {
                // A cached poster, if still usable, is shown synchronously. Otherwise a black
                // drawable holds the space, only when nothing is shown, while the poster loads
                // asynchronously under a tag check.
                val cached = RemoteImageLoader.getCachedBitmap(1280, poster)
                if (cached != null && !cached.isRecycled) {
                    tag = stableVideoUrl
                    replaceBitmap(null)
                    setImageBitmap(cached)
                    visibility = View.VISIBLE
                } else {
                    tag = stableVideoUrl
                    if (drawable == null) setImageDrawable(ColorDrawable(Color.BLACK))
                    visibility = View.VISIBLE
                    RemoteImageLoader.load(context, poster, 1920, 1080) onLoaded@{ bitmap ->
                        if (tag != stableVideoUrl) return@onLoaded
                        if (bitmap != null) {
                            replaceBitmap(null)
                            setImageBitmap(bitmap)
                            visibility = View.VISIBLE
                        } else if (preferences.getScreensaverType() == "wallpaper") {
                            showWallpaper()
                        }
                    }
                }
            } else {
                tag = stableVideoUrl
                setImageDrawable(ColorDrawable(Color.BLACK))
                visibility = View.VISIBLE
            }
            visibility = View.VISIBLE
        }
        // Clearing this view's black background lets the video layer, which sits behind the
        // ImageView, show through.
        setBackgroundColor(Color.TRANSPARENT)
        // The layer is created once, muted, and added at index 0 below all other children. Later
        // calls reuse it and only change the source and callbacks.
        val layer = videoLayer ?: VideoWallpaperLayer(context, false).also { created ->
            created.setMuted(true)
            created.onUsingPunchThrough = { setBackgroundColor(Color.TRANSPARENT) }
            addView(created, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            videoLayer = created
        }
        // The poster hides only when the first frame belongs to the still-current video, so an old
        // video cannot hide a newer item's image.
        layer.firstFrameCallback = { if (currentUrl == stableVideoUrl) imageView.visibility = View.GONE }
        // The failure callback is posted onto this view's thread before acting. It then advances
        // the playlist, retries the wallpaper, or shows black, and only if this video is still the
        // current one.
        layer.playbackFailedCallback = {
            post {
                if (currentUrl == stableVideoUrl) {
                    if (playlist.size > 1) {
                        currentIndex = (currentIndex + 1) % playlist.size
                        showItem(currentIndex)
                    } else if (preferences.getScreensaverType() == "wallpaper") {
                        showWallpaper()
                    } else {
                        showBlackScreen()
                    }
                }
            }
        }
        layer.visibility = View.VISIBLE
        layer.setMuted(true)
        layer.setVideoSource(stableVideoUrl)
    }

    private fun hideVideo() {
        currentUrl = ""
        // Resets and hides the layer but keeps it attached for reuse. The black background comes
        // back because no video now fills the view.
        videoLayer?.stop()
        videoLayer?.visibility = View.GONE
        setBackgroundColor(Color.BLACK)
    }

    fun replaceBitmap(next: Bitmap?) {
        val prev = currentBitmap
        currentBitmap = next
        if (next != null) {
            imageView.setImageBitmap(next)
        }
        // The previous bitmap is recycled only if it differs from the new one and is not already
        // recycled. Passing the same bitmap again is a no-op apart from setImageBitmap. Recycle
        // errors are swallowed.
        if (prev != null && prev !== next && !prev.isRecycled) {
            runCatching { prev.recycle() }
        }
    }

    private fun showBlackScreen() {
        hideVideo()
        imageView.visibility = View.VISIBLE
        replaceBitmap(null)
        // The drawable is cleared after replaceBitmap(null), because a null argument leaves the
        // ImageView pointing at whatever it showed before.
        imageView.setImageDrawable(null)
        setBackgroundColor(Color.BLACK)
    }

    fun applyClockSettings() {
        val showClock = preferences.launcherPrefs.getBoolean("screensaver_show_clock", true)
        val style = preferences.launcherPrefs.getString("screensaver_clock_style", "frosted_glass") ?: "frosted_glass"
        // Unknown or blank positions are normalised to "top_left". Only values in
        // ClockPositions.validPositions are kept.
        val position = (preferences.launcherPrefs.getString("screensaver_clock_position", "")
            .orEmpty()
            .trim()
            .takeIf { it in ClockPositions.ALL }
            .orEmpty())
            .ifBlank { "top_left" }

        if (lastClockVisible != showClock) {
            clockWidget.visibility = if (showClock) View.VISIBLE else View.GONE
            lastClockVisible = showClock
        }

        if (lastClockStyle != style) {
            clockWidget.applyStyle(style)
            lastClockStyle = style
        }
        clockWidget.updateTime(clock.now())

        // Margins are applied only when the position changed or the widget has no FrameLayout
        // params yet. The first call always applies them.
        if (lastClockPosition == position && clockWidget.layoutParams is LayoutParams) {
            return
        }

        // 参数顺序：gravity, left, top, right, bottom
        val placement = when (position) {
            "top_left" -> ClockPositions.Placement(Gravity.TOP or Gravity.START, 86, 72, 0, 0)
            "top_center" -> ClockPositions.Placement(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 72, 0, 0)
            "top_right" -> ClockPositions.Placement(Gravity.TOP or Gravity.END, 0, 72, 86, 0)
            "bottom_left" -> ClockPositions.Placement(Gravity.BOTTOM or Gravity.START, 86, 0, 0, 72)
            "bottom_right" -> ClockPositions.Placement(Gravity.BOTTOM or Gravity.END, 0, 0, 86, 72)
            else -> ClockPositions.Placement(Gravity.CENTER, 0, 0, 0, 0)
        }
        (clockWidget.layoutParams as? LayoutParams ?: LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
        )).also { params ->
            params.gravity = placement.gravity
            params.leftMargin = placement.left
            params.topMargin = placement.top
            params.rightMargin = placement.right
            params.bottomMargin = placement.bottom
            clockWidget.layoutParams = params
        }
        lastClockPosition = position
    }

    internal fun loadPlaylist(items: List<RemoteScreensaverItem>) {
        playlist = items
        clockHandler.removeCallbacks(carouselRunnable)
        // An empty list cancels the carousel and shows black. The playlist field is still
        // replaced, so later failure handling sees no items.
        if (items.isEmpty()) {
            showBlackScreen()
            return
        }
        val launcherPrefs = preferences.launcherPrefs
        val lastId = launcherPrefs.getString("screensaver_selected_id", "").orEmpty()
        val lastUrl = launcherPrefs.getString("screensaver_selected_url", "").orEmpty()
        val startIndex = if (items.isNotEmpty()) {
            // The start item is matched by saved ID first, then by saved URL, and defaults to 0.
            // If the saved ID is absent from the new list but the URL matches item 2, playback
            // starts at 2.
            val matchedIndex = lastId.takeIf { it.isNotBlank() }
                ?.let { id -> items.indexOfFirst { it.id == id }.takeIf { it >= 0 } }
                ?: lastUrl.takeIf { it.isNotBlank() }
                    ?.let { url -> items.indexOfFirst { it.url == url }.takeIf { it >= 0 } }
                ?: 0
            matchedIndex
        } else {
            0
        }
        currentIndex = startIndex
        showItem(startIndex)
        val playMode = preferences.getScreensaverPlayMode()
        // The curated carousel is scheduled only for more than one item, using the same minimum of
        // 3 seconds as custom mode.
        if (playMode == "carousel" && items.size > 1) {
            val interval = preferences.getScreensaverSlideInterval().coerceAtLeast(3) * 1000L
            clockHandler.postDelayed(carouselRunnable, interval)
        }
    }

    companion object {
        const val defaultMode = 0

        /**
         * Decodes an image scaled by a power of two so it lands near 1920×1080. Any exception
         * yields null, and callers treat null as a decode failure.
         */
        private fun decodeSampledBitmap(file: File): Bitmap? {
            return runCatching {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.absolutePath, bounds)
                val width = bounds.outWidth
                val height = bounds.outHeight
                var sampleSize = 1
                // An unreadable file leaves the bounds at non-positive values, so the sample size
                // stays 1 and the second decode returns null.
                if (width > 1920 || height > 1080) {
                    val halfWidth = width / 2
                    val halfHeight = height / 2
                    // The sample size doubles while both half dimensions still reach the 1920×1080
                    // target. A 3840×2160 image stops at 2, and 7680×4320 stops at 4. Both decode
                    // to about 1920×1080 without dropping below it.
                    while ((halfWidth / sampleSize) >= 1920 && (halfHeight / sampleSize) >= 1080) {
                        sampleSize *= 2
                    }
                }
                BitmapFactory.decodeFile(
                    file.absolutePath,
                    BitmapFactory.Options().apply {
                        inJustDecodeBounds = false
                        inSampleSize = sampleSize
                    },
                )
            }.getOrNull()
        }
    }
}
