/*
 * The video wallpaper: a view that plays one looping video (ExoPlayer through the D0 layer) under
 * the launcher's screens. setVideoSource starts a request: a local file plays at once, a remote
 * video is first cached by WallpaperUtils on its executor, then handed back through
 * DeferredRunnable. Each request has its own requestId, so late results of an older request are
 * dropped. VideoWallpaperListener reports readiness (first frame callback 400 ms after the player
 * is ready) and errors (next fallback source, else playbackFailedCallback). The picture is drawn
 * on a SurfaceView (punching through the views above, which onUsingPunchThrough is told about) or
 * on a TextureView, scaled to cover the layer.
 */
package com.sydavex.launcher.platform.wallpaper

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import app.home.recommend.DeferredRunnable
import app.wallpaper.VideoWallpaperListener
import app.wallpaper.WallpaperLayerAction
import app.wallpaper.WallpaperLayerTask
import app.wallpaper.WallpaperUtils
import D0.N_2
import java.io.File

class VideoWallpaperLayer(context: Context, val useSurfaceView: Boolean = true) : FrameLayout(context) {
    var requestId: Int = 0
    var player: N_2? = null
    var pendingNext: Boolean = false
    var playing: Boolean = false
    var ready: Boolean = false
    var paused: Boolean = false
    var cacheLoading: Boolean = false
    private var muted: Boolean = false
    var lastPositionSec: Int = -1
    var currentPath: String = ""
    var firstFrameCallback: (() -> Unit)? = null
    var playbackFailedCallback: (() -> Unit)? = null
    var onUsingPunchThrough: (() -> Unit)? = null
    var surfaceView: SurfaceView? = null
    var textureView: TextureView? = null
    var surfaceReady: Boolean = false

    /** Records the playing position once a second while a video plays. */
    val progressTicker: Runnable = object : Runnable {
        override fun run() {
            val current = player ?: return
            if (!playing || paused) return
            lastPositionSec = (current.exo.currentPosition / 1000L).toInt()
            postDelayed(this, 1000L)
        }
    }

    init {
        setBackgroundColor(Color.TRANSPARENT)
    }

    /** The view the video is drawn on, made on first use. */
    fun ensureSurfaceView(): View {
        if (useSurfaceView) {
            surfaceView?.let { return it }
            val view = SurfaceView(context)
            view.holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) = onSurfaceReady()
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    surfaceReady = false
                }
            })
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
            surfaceView = view
            return view
        }
        textureView?.let { return it }
        val view = TextureView(context)
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: android.graphics.SurfaceTexture, width: Int, height: Int) = onSurfaceReady()
            override fun onSurfaceTextureSizeChanged(surface: android.graphics.SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureDestroyed(surface: android.graphics.SurfaceTexture): Boolean {
                surfaceReady = false
                return true
            }
            override fun onSurfaceTextureUpdated(surface: android.graphics.SurfaceTexture) {}
        }
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        textureView = view
        return view
    }

    private fun onSurfaceReady() {
        surfaceReady = true
        if (useSurfaceView) post(WallpaperLayerAction(1, this))
        // A source that arrived before the surface starts now.
        if (currentPath.isNotBlank() && player == null && !cacheLoading) {
            tryPlaylistItem(listOf(currentPath), 0, requestId)
        }
    }

    /**
     * Starts playing path (a local file or a remote URL, "video:" prefix allowed); a blank path
     * only stops the current video.
     */
    fun setVideoSource(path: String) {
        stop()
        val source = WallpaperUtils.stripVideoPrefix(path)
        if (source.isBlank()) return
        val token = requestId
        val local = File(source)
        if (local.isFile && WallpaperUtils.isVideoFile(local)) {
            post(DeferredRunnable(token, this, local, source))
            return
        }
        cacheLoading = true
        WallpaperUtils.executor.execute {
            val file = runCatching { WallpaperUtils.getLocalWallpaper(context, source) }.getOrNull()
            if (file != null) {
                post(DeferredRunnable(token, this, file, source))
            } else {
                post {
                    if (token == requestId) {
                        cacheLoading = false
                        pendingNext = true
                        post(WallpaperLayerTask(token, 1, this))
                    }
                }
            }
        }
    }

    /**
     * Plays sources[index] for request token; VideoWallpaperListener moves on to the next source
     * when it fails, and an index past the end reports the failure.
     */
    fun tryPlaylistItem(sources: List<String>, index: Int, token: Int) {
        if (token != requestId) return
        releasePlayer()
        if (index !in sources.indices) {
            pendingNext = true
            post(WallpaperLayerTask(token, 2, this))
            return
        }
        ensureSurfaceView().visibility = View.VISIBLE
        currentPath = sources[index]
        playing = false
        ready = false
        val created = runCatching { N_2(context) }.getOrNull()
        if (created == null) {
            post(WallpaperLayerTask(token, 0, this))
            return
        }
        player = created
        created.setSurface(surfaceView, textureView)
        created.addListener(VideoWallpaperListener(token, this, created, index, sources))
        created.setSource(currentPath, true)
        applyVolume()
        created.exo.playWhenReady = !paused
        created.exo.prepare()
    }

    fun releasePlayer() {
        removeCallbacks(progressTicker)
        val current = player ?: return
        player = null
        playing = false
        runCatching { current.release() }
    }

    fun setMuted(mute: Boolean) {
        muted = mute
        applyVolume()
    }

    fun applyVolume() {
        player?.exo?.volume = if (muted) 0f else 1f
    }

    /** Holds the video on its current frame (the launcher went to the background). */
    fun pause() {
        paused = true
        removeCallbacks(progressTicker)
        player?.exo?.pause()
    }

    fun resume() {
        paused = false
        // A source that arrived while paused starts now.
        if (player == null && currentPath.isNotBlank() && surfaceReady && !cacheLoading) {
            tryPlaylistItem(listOf(currentPath), 0, requestId)
        }
        val current = player ?: return
        current.exo.play()
        if (playing) {
            removeCallbacks(progressTicker)
            post(progressTicker)
        }
    }

    /** Ends the current request and releases the player; late results of it are ignored. */
    fun stop() {
        requestId++
        releasePlayer()
        cacheLoading = false
        pendingNext = false
        ready = false
        currentPath = ""
        lastPositionSec = -1
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    companion object {
        /** Tells the layer's owner that a SurfaceView now shows through the views above it. */
        @JvmStatic
        fun runPunchThroughCallback(layer: VideoWallpaperLayer) {
            layer.onUsingPunchThrough?.invoke()
        }

        /** The file name part of a path or URL, without any query. */
        @JvmStatic
        fun lastPathSegment(path: String): String = path.substringBefore('?').substringAfterLast('/')

        /** Sizes the video view so that a width x height video covers the whole layer (centre crop). */
        @JvmStatic
        fun applyVideoAspect(width: Int, height: Int, layer: VideoWallpaperLayer) {
            val view = layer.surfaceView ?: layer.textureView ?: return
            val layerWidth = layer.width
            val layerHeight = layer.height
            if (width <= 0 || height <= 0 || layerWidth <= 0 || layerHeight <= 0) return
            val scale = maxOf(layerWidth.toFloat() / width, layerHeight.toFloat() / height)
            view.layoutParams = LayoutParams((width * scale).toInt(), (height * scale).toInt(), Gravity.CENTER)
        }
    }
}
