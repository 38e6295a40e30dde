/*
 * The wallpaper layer under every launcher screen. It shows, from the stored wallpaper or else the
 * desktop background config: a video (VideoWallpaperLayer, with the poster or a still in front
 * until its first frame; after two failed tries the still stays, see LauncherActionRunner kind 2),
 * an image (loaded off the main thread and cross-faded between two image views), a built-in or
 * configured gradient, a colour, or the built-in home picture. Every load carries a key, so late
 * results of an older wallpaper are dropped. While the boot screen holds, or cold-start playback
 * is deferred, a video shows its still only. The first shown frame is reported once through
 * onFirstFrameReady; sub-screens fade and settle the layer, and the activity suspends, resumes and
 * stops the video with its own lifecycle.
 */
package com.sydavex.launcher.platform.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.desktop.DesktopBgConfig
import app.filebrowser.LauncherActionRunner
import app.home.recommend.DispatchLambda
import app.home.recommend.LoadCallback
import app.launcher.DesktopConfigStore
import app.network.UrlResolver
import app.ui.misc.WallpaperLoader
import app.wallpaper.WallpaperUtils
import com.sydavex.launcher.R
import com.sydavex.launcher.domain.LauncherScreen
import java.util.concurrent.Executors

class LauncherWallpaperHost(context: Context) : FrameLayout(context) {
    /** Skips drawing until the first wallpaper frame is ready, so the boot screen is not painted over. */
    class Renderer {
        var suppressFirstDraw: Boolean = false
    }

    val renderer = Renderer()
    val videoLayer = VideoWallpaperLayer(context, true)
    val imageViews: List<ImageView> = List(2) { ImageView(context).apply { visibility = View.GONE } }
    val wallpaperViews: List<ImageView> get() = imageViews
    var activeIndex: Int = 0
    var showingBuiltinBackground: Boolean = false
    var hasFirstFrame: Boolean = false
        private set

    @set:JvmName("assignOnFirstFrameReady")
    var onFirstFrameReady: (() -> Unit)? = null

    var preferences: DesktopConfigStore? = null
    private var background: DesktopBgConfig = DesktopBgConfig()

    /** The wallpaper the layer is set to, the one being loaded, and the one on screen. */
    var currentWallpaperKey: String = ""
    var pendingKey: String = ""
    var lastShownKey: String = ""

    /** The source kind of the current wallpaper ("builtin:", "custom:" or "cms:" plus the source). */
    var sourceKey: String = ""

    /** Counts failed video tries for lastScreenKey (see LauncherActionRunner kind 2). */
    var lastScreenKey: String = ""
    var pendingSetting: Int = 0

    var videoMode: Boolean = false
    var videoSuspended: Boolean = false
    var blurSuppressed: Boolean = false
    private var hold = false
    var deferColdStart = false
        private set
    /** True while a sub-screen covers the layer completely (the video may rest then). */
    @set:JvmName("assignSubScreenSettled")
    var subScreenSettled: Boolean = false

    /** The screen the launcher shows now. */
    var screen: LauncherScreen = LauncherScreen.HOME
    private var videoSource = ""
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    val holdForBoot: Boolean get() = hold

    init {
        setBackgroundColor(BACKGROUND_COLOR)
        videoLayer.visibility = View.GONE
        addView(videoLayer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        imageViews.forEach { view ->
            resetImageLayout(view)
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        videoLayer.onUsingPunchThrough = { setBackgroundColor(Color.TRANSPARENT) }
    }

    fun setOnFirstFrameReady(callback: (() -> Unit)?) {
        onFirstFrameReady = callback
        if (hasFirstFrame) notifyFirstFrame()
    }

    /** While held, a video wallpaper shows its still only; releasing the hold starts it. */
    fun setHoldForBoot(holdForBoot: Boolean) {
        val released = hold && !holdForBoot
        hold = holdForBoot
        if (released) preferences?.let { settleWallpaper(it) }
    }

    fun setDeferColdStartPlayback(defer: Boolean) {
        val released = deferColdStart && !defer
        deferColdStart = defer
        if (released) preferences?.let { settleWallpaper(it) }
    }

    fun applyPreferences(preferences: DesktopConfigStore, background: DesktopBgConfig, instant: Boolean) =
        applyBackground(preferences, background, instant)

    /** Shows the wallpaper for preferences and background; instant skips the cross-fade. */
    fun applyBackground(preferences: DesktopConfigStore, background: DesktopBgConfig, instant: Boolean) {
        this.preferences = preferences
        this.background = background
        if (instant) imageViews.forEach { it.animate().cancel() }
        settleWallpaper(preferences)
    }

    /** The home screen shows the layer at full strength; other screens leave it as the sub-screen set it. */
    fun showScreen(screen: LauncherScreen, animate: Boolean) {
        this.screen = screen
        if (screen != LauncherScreen.HOME) return
        visibility = View.VISIBLE
        if (animate) animate().alpha(1f).setDuration(200L).start() else alpha = 1f
        if (subScreenSettled) setSubScreenSettled(false)
    }

    fun applyScreen(screen: LauncherScreen, animate: Boolean) = showScreen(screen, animate)

    /** A sub-screen that covers the layer completely lets the video rest. */
    fun setSubScreenSettled(settled: Boolean) {
        subScreenSettled = settled
        if (settled) videoLayer.pause() else if (!videoSuspended) videoLayer.resume()
    }

    fun fadeForSubScreen(durationMs: Long) {
        animate().cancel()
        if (durationMs <= 0L) alpha = 0f else animate().alpha(0f).setDuration(durationMs).start()
    }

    fun pauseVideo() {
        videoLayer.pause()
    }

    fun suspendVideo() {
        videoSuspended = true
        videoLayer.pause()
    }

    fun resumeVideo() {
        videoSuspended = false
        if (!subScreenSettled) videoLayer.resume()
    }

    fun stopVideo() {
        videoSource = ""
        videoLayer.stop()
        videoLayer.visibility = View.GONE
        videoMode = false
    }

    /** Decides what the current preferences and background show, and starts showing it. */
    fun settleWallpaper(preferences: DesktopConfigStore) {
        this.preferences = preferences
        val stored = preferences.getWallpaper().trim()
        val wallpaper = WallpaperUtils.stripVideoPrefix(stored)
        val bg = background
        val bgSource = bg.bgImage.ifBlank { bg.localImagePath }.trim()
        val preset = WallpaperUtils.builtinPresets.firstOrNull { it.wallpaperId == wallpaper }
        when {
            preset != null -> showDrawable("builtin:${preset.wallpaperId}") {
                GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(preset.startColor, preset.endColor))
            }
            wallpaper.isNotBlank() && wallpaper != "default" ->
                if (WallpaperUtils.isVideoUrl(stored)) showVideo("custom:$wallpaper", wallpaper) else showImage(preferences, wallpaper, "custom:$wallpaper")
            bg.isVideoBackground() && bgSource.isNotBlank() -> showVideo("cms:$bgSource", WallpaperUtils.stripVideoPrefix(bgSource))
            bg.bgType == "gradient" -> showDrawable("cms:gradient:${bg.gradientStart}:${bg.gradientEnd}") {
                GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(parseColor(bg.gradientStart), parseColor(bg.gradientEnd)))
            }
            bg.getColor() != null -> showDrawable("cms:color:${bg.getColor()}") { android.graphics.drawable.ColorDrawable(parseColor(bg.getColor()!!)) }
            bgSource.isNotBlank() -> showImage(preferences, UrlResolver.resolveDisplayUrl(bgSource), "cms:$bgSource")
            else -> showDrawable("builtin:bg_home") { context.getDrawable(R.drawable.wallpaper_default) }
        }
    }

    private fun showVideo(key: String, path: String) {
        blurSuppressed = true
        currentWallpaperKey = key
        sourceKey = key
        pendingKey = key
        val preferences = preferences
        if (hold || deferColdStart || videoSuspended) {
            // Only the still until the video may play.
            if (preferences != null) loadStill(preferences, path, key) else clearToSolid()
            return
        }
        videoMode = true
        showStillOrColor()
        videoLayer.firstFrameCallback = DispatchLambda(this, key, imageViews[activeIndex], 2)
        videoLayer.playbackFailedCallback = LauncherActionRunner(this, 2, key)
        videoLayer.visibility = View.VISIBLE
        if (videoSource != path || (videoLayer.player == null && !videoLayer.cacheLoading)) {
            videoSource = path
            videoLayer.setVideoSource(path)
        }
    }

    private fun showImage(preferences: DesktopConfigStore, path: String, key: String) {
        stopVideo()
        blurSuppressed = false
        loadStill(preferences, path, key)
    }

    private fun showDrawable(key: String, make: () -> android.graphics.drawable.Drawable?) {
        stopVideo()
        blurSuppressed = false
        currentWallpaperKey = key
        sourceKey = key
        pendingKey = key
        val drawable = make() ?: return clearToSolid()
        val next = imageViews[1 - activeIndex]
        resetImageLayout(next)
        next.setImageDrawable(drawable)
        crossFadeTo(next, key)
    }

    /** Loads the picture (a video's poster or frame, or an image) of path under key. */
    fun loadStill(preferences: DesktopConfigStore, path: String, key: String) {
        pendingKey = key
        currentWallpaperKey = key
        sourceKey = key
        val app = context.applicationContext
        val callback = LoadCallback(this, key, preferences, 2)
        executor.execute {
            val poster = if (WallpaperUtils.isVideoUrl(path)) WallpaperUtils.resolveVideoPoster(preferences, path) else ""
            val bitmap = WallpaperLoader.readFromUri(app, poster.ifBlank { path }, 1920, 1080)
            mainHandler.post { callback(bitmap) }
        }
    }

    /** Shows a loaded still for key (when it is still the one wanted). */
    fun showBitmap(bitmap: Bitmap, key: String) {
        if (key != pendingKey) return
        val next = imageViews[1 - activeIndex]
        resetImageLayout(next)
        next.setImageBitmap(bitmap)
        crossFadeTo(next, key)
    }

    private fun crossFadeTo(next: ImageView, key: String) {
        val previous = imageViews[activeIndex]
        activeIndex = imageViews.indexOf(next)
        showingBuiltinBackground = key == "builtin:bg_home"
        lastShownKey = key
        next.visibility = View.VISIBLE
        next.alpha = 0f
        next.bringToFront()
        next.animate().alpha(1f).setDuration(if (hasFirstFrame) 300L else 0L).withEndAction {
            if (activeIndex == imageViews.indexOf(next)) previous.visibility = View.GONE
        }.start()
        notifyFirstFrame()
    }

    /** Keeps the current still when it belongs to this wallpaper, else shows the plain colour. */
    fun showStillOrColor() {
        if (lastShownKey == currentWallpaperKey && imageViews[activeIndex].drawable != null) {
            imageViews[activeIndex].visibility = View.VISIBLE
            imageViews[activeIndex].alpha = 1f
        } else {
            clearToSolid()
        }
    }

    /** Puts the cached still of a video (if any) into the active image view. */
    fun showCachedStill(path: String) {
        val still = app.wallpaper.BlurCache.getCached("video-frame:" + WallpaperUtils.stripVideoPrefix(path), 0, 0, 0) ?: return
        imageViews[activeIndex].setImageBitmap(still)
    }

    /** The video's first frame is on screen: the still in front of it is no longer needed. */
    fun showVideoLayer() {
        videoLayer.visibility = View.VISIBLE
        videoLayer.alpha = 1f
        imageViews.forEach { it.visibility = View.GONE }
    }

    fun clearWallpaper() {
        imageViews.forEach {
            it.animate().cancel()
            it.setImageDrawable(null)
        }
        lastShownKey = ""
    }

    fun clearToSolid() {
        setBackgroundColor(BACKGROUND_COLOR)
        imageViews.forEach { it.visibility = View.GONE }
    }

    /** Reports the first wallpaper frame once. */
    fun notifyFirstFrame() {
        if (!hasFirstFrame) {
            hasFirstFrame = true
            invalidate()
        }
        val callback = onFirstFrameReady ?: return
        onFirstFrameReady = null
        callback()
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (renderer.suppressFirstDraw && !hasFirstFrame) return
        super.dispatchDraw(canvas)
    }

    private fun parseColor(value: String): Int = runCatching { Color.parseColor(value.trim()) }.getOrDefault(BACKGROUND_COLOR)

    companion object {
        @JvmField
        val BACKGROUND_COLOR: Int = Color.parseColor("#101726")

        /** True when neither a wallpaper nor a desktop background is set: the built-in home picture shows. */
        @JvmStatic
        fun usesBuiltinHome(preferences: DesktopConfigStore, background: DesktopBgConfig): Boolean {
            val wallpaper = WallpaperUtils.stripVideoPrefix(preferences.getWallpaper())
            if (wallpaper.isNotBlank() && wallpaper != "default") return false
            return background.bgImage.isBlank() && background.localImagePath.isBlank() &&
                background.getColor() == null && background.bgType != "gradient"
        }

        /** Puts an image view back to a plain full-size, centre-cropped layout. */
        @JvmStatic
        fun resetImageLayout(view: ImageView) {
            view.scaleType = ImageView.ScaleType.CENTER_CROP
            view.scaleX = 1f
            view.scaleY = 1f
            view.translationX = 0f
            view.translationY = 0f
            view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

        /** Brings the layer back after a sub-screen and shows the current wallpaper again. */
        @JvmStatic
        fun refreshAfterSubScreen(host: LauncherWallpaperHost) {
            host.animate().cancel()
            host.alpha = 1f
            host.visibility = View.VISIBLE
            host.preferences?.let { host.settleWallpaper(it) }
        }

        @JvmStatic
        fun settleWallpaper(host: LauncherWallpaperHost, preferences: DesktopConfigStore) = host.settleWallpaper(preferences)
    }
}
