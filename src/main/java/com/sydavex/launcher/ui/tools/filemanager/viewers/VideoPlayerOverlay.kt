/*
 * Plays one video file full screen on ExoPlayer, with the same bars as AudioPlayerOverlay: title
 * and clock on top, play button, elapsed time, progress track and length at the bottom. showVideo
 * (or play) makes the overlay visible and posts TaskRunnable kind 18, which builds the player
 * through startVideo; a player error posts kind 19, which resets the overlay if that player is
 * still the current one. Center/Enter toggles, left/right seek 10 s, Back closes. The controls fade
 * 3.5 s after the last key while playing; handler callbacks go through the view's own queue.
 */
package com.sydavex.launcher.ui.tools.filemanager.viewers

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.filebrowser.MediaUtils
import app.home.recommend.TaskRunnable
import app.storage.model.FileModel
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.video.VideoSize
import com.sydavex.launcher.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Full-screen video overlay that owns at most one ExoPlayer, which lives in the player field.
 * showVideo clears the labels, the progress and the requested play state. It then makes the view
 * visible before posting kind 18, because startVideo does nothing while the overlay is hidden.
 * releasePlayer is the shared teardown: showVideo, close, resetPlayer and startVideo all call it,
 * so a new player never overlaps an old one. Once a player exists, playerListener drives the icon,
 * the loading label, the progress loop and the fading of the controls.
 */
class VideoPlayerOverlay(
    context: Context,
    private val onClose: (String) -> Unit
) : FrameLayout(context) {
    /**
     * Null while no video is loaded. Only startVideo sets it, and releasePlayer clears it.
     */
    var player: ExoPlayer? = null
    /**
     * Requested play state: showVideo resets it to true, startVideo copies it into a new player,
     * and togglePlayback rewrites it.
     */
    var playWhenReady = true
    /**
     * Becomes true on the first STATE_READY and false again in releasePlayer.
     */
    var isPrepared = false
    /**
     * Kept so that close can report which path was open.
     */
    private var file: File? = null

    private val aspectFrame = AspectRatioFrameLayout(context)
    private val surfaceView = SurfaceView(context)
    private val topBar = LinearLayout(context)
    private val titleText = TextView(context)
    private val clockText = TextView(context)
    private val bottomBar = LinearLayout(context)
    private val playButton = ImageView(context)
    private val currentTimeText = TextView(context)
    /**
     * Progress is a fraction from 0 to 1, as progressUpdater assigns it.
     */
    private val progressBar = AudioPlayerOverlay.SeekBarView(context)
    private val durationText = TextView(context)
    private val loadingText = TextView(context)

    /**
     * An unknown length makes ExoPlayer report a non-positive duration, so the track and length
     * label stay as they are. Example: position 30000 ms and duration 120000 ms give progress 0.25
     * and labels built from 30000 and 120000.
     */
    val progressUpdater: Runnable = Runnable {
        val exo = player ?: return@Runnable
        val duration = exo.duration.takeIf { it > 0 } ?: 0L
        val position = exo.currentPosition
        currentTimeText.text = MediaUtils.formatDuration(position.toInt())
        if (duration > 0) {
            durationText.text = MediaUtils.formatDuration(duration.toInt())
            progressBar.progress = (position.toFloat() / duration).coerceIn(0f, 1f)
            progressBar.invalidate()
        }
        // Reschedules itself only while playing. A pause ends the loop, and onIsPlayingChanged or
        // STATE_READY starts it again.
        if (exo.isPlaying) postDelayed(progressUpdater, 500L)
    }

    /**
     * Only fades the alpha to 0, so the bars stay in the layout. showControls cancels the fade and
     * restores alpha 1.
     */
    val controlsHider: Runnable = Runnable {
        topBar.animate().alpha(0f).setDuration(300L).start()
        bottomBar.animate().alpha(0f).setDuration(300L).start()
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    isPrepared = true
                    loadingText.visibility = View.GONE
                    // Removing the callback first means a READY after buffering restarts the loop
                    // instead of running a second copy beside it.
                    removeCallbacks(progressUpdater)
                    post(progressUpdater)
                }
                Player.STATE_BUFFERING -> loadingText.visibility = View.VISIBLE
                Player.STATE_ENDED -> {
                    playButton.setImageResource(R.drawable.ic_lucide_play)
                    // The loop has already stopped with playback, so one direct run shows the
                    // final position.
                    progressUpdater.run()
                    // The player is no longer playing here, so showControls schedules no fade and
                    // the bars stay visible at the end.
                    showControls()
                }
                else -> Unit
            }
        }

        // Runs on both play and pause. Showing the controls on every change lets a pause keep the
        // bars up, while a resume re-arms the 3.5 s fade.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            playButton.setImageResource(if (isPlaying) R.drawable.ic_lucide_pause else R.drawable.ic_lucide_play)
            if (isPlaying) {
                removeCallbacks(progressUpdater)
                post(progressUpdater)
            }
            showControls()
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (videoSize.width > 0 && videoSize.height > 0) {
                // Scales the width by the pixel aspect ratio. Example: 720x576 with ratio 1.4222
                // gives 720*1.4222/576 ≈ 1.78, a 16:9 frame.
                aspectFrame.setAspectRatio(videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // The error is handed to TaskRunnable together with the player that raised it. With no
            // player attached, the return leaves onPlayerError without posting anything.
            post(TaskRunnable(this@VideoPlayerOverlay, 19, player ?: return))
        }
    }

    /**
     * Starts hidden. It is focusable so it can take key events once shown.
     */
    init {
        visibility = View.GONE
        setBackgroundColor(Color.BLACK)
        isFocusable = true
        isFocusableInTouchMode = true
        aspectFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        aspectFrame.addView(surfaceView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(aspectFrame, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))

        topBar.orientation = LinearLayout.HORIZONTAL
        topBar.gravity = Gravity.CENTER_VERTICAL
        topBar.setPadding(60, 40, 60, 20)
        topBar.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.argb(230, 10, 15, 26), Color.TRANSPARENT))
        styleText(titleText, 36f, Color.WHITE)
        titleText.maxLines = 1
        titleText.ellipsize = TextUtils.TruncateAt.MIDDLE
        styleText(clockText, 30f, Color.rgb(203, 213, 225))
        // Weight 1 with zero width lets the title fill the remaining width, which keeps the clock
        // at the right edge.
        topBar.addView(titleText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        topBar.addView(clockText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(topBar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))

        styleText(loadingText, 30f, Color.WHITE)
        loadingText.text = "正在加载..."
        addView(loadingText, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        bottomBar.orientation = LinearLayout.HORIZONTAL
        bottomBar.gravity = Gravity.CENTER_VERTICAL
        bottomBar.setPadding(60, 24, 60, 48)
        bottomBar.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.TRANSPARENT, Color.argb(230, 10, 15, 26)))
        // Begins with the pause icon because playWhenReady starts out true.
        playButton.setImageResource(R.drawable.ic_lucide_pause)
        playButton.setColorFilter(Color.WHITE)
        playButton.setOnClickListener { togglePlayback() }
        bottomBar.addView(playButton, LinearLayout.LayoutParams(48, 48).apply { marginEnd = 24 })
        styleText(currentTimeText, 34f, Color.WHITE)
        currentTimeText.text = "00:00"
        bottomBar.addView(currentTimeText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = 24 })
        bottomBar.addView(progressBar, LinearLayout.LayoutParams(0, 32, 1f))
        styleText(durationText, 32f, Color.rgb(148, 163, 184))
        durationText.text = "00:00"
        bottomBar.addView(durationText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = 24 })
        addView(bottomBar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /**
     * Sizes are raw pixels, so density and the user's font scale do not change them.
     */
    private fun styleText(view: TextView, sizePx: Float, color: Int) {
        view.setTextColor(color)
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        view.typeface = Typeface.DEFAULT_BOLD
        view.includeFontPadding = false
        view.setShadowLayer(4f, 0f, 2f, Color.argb(140, 0, 0, 0))
    }

    fun isShowing(): Boolean = visibility == View.VISIBLE

    fun play(model: FileModel) = showVideo(model)

    /**
     * The old player is released before the new file is recorded. The visibility change must come
     * before the kind 18 post.
     */
    fun showVideo(model: FileModel) {
        releasePlayer()
        file = model.file
        titleText.text = model.name
        // The clock is set once for each video and is not updated while it plays.
        clockText.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        currentTimeText.text = "00:00"
        durationText.text = "00:00"
        progressBar.progress = 0f
        progressBar.invalidate()
        loadingText.visibility = View.VISIBLE
        playWhenReady = true
        visibility = View.VISIBLE
        bringToFront()
        // Posted so that the focus request runs after the view has become visible and been brought
        // to the front.
        post { requestFocus() }
        showControls()
        post(TaskRunnable(this, 18, model.file))
    }

    /** A failed player: released, the overlay closed and the user told to try another app. */
    fun resetPlayer() {
        releasePlayer()
        close()
        Toast.makeText(context, "无法播放该视频，请使用外部应用打开", Toast.LENGTH_SHORT).show()
    }

    /**
     * Calling it twice is harmless. The listener is removed before release so teardown callbacks
     * do not reach the overlay. Any exception from release is swallowed.
     */
    fun releasePlayer() {
        removeCallbacks(progressUpdater)
        removeCallbacks(controlsHider)
        isPrepared = false
        player?.let { exo ->
            exo.removeListener(playerListener)
            runCatching { exo.release() }
        }
        player = null
    }

    /**
     * The path is read before releasePlayer and before file is cleared. An empty string goes to
     * onClose when no file was set.
     */
    fun close() {
        val closedPath = file?.absolutePath
        releasePlayer()
        visibility = View.GONE
        file = null
        onClose(closedPath ?: "")
    }

    /**
     * Does nothing until startVideo has made a player.
     */
    fun togglePlayback() {
        val exo = player ?: return
        val ended = exo.playbackState == Player.STATE_ENDED
        if (ended) exo.seekTo(0L)
        // An ended video restarts from 0 and always plays. Otherwise the current state flips:
        // false becomes true, and true becomes false.
        playWhenReady = !exo.playWhenReady || ended
        exo.playWhenReady = playWhenReady
        showControls()
    }

    /**
     * Does nothing while the length is unknown. Example: at 5000 ms, -10000 clamps to 0. At 115000
     * ms of 120000, +10000 clamps to 120000.
     */
    fun seekBy(offsetMs: Long) {
        val exo = player ?: return
        val duration = exo.duration.takeIf { it > 0 } ?: return
        exo.seekTo((exo.currentPosition + offsetMs).coerceIn(0L, duration))
        // Runs directly because the loop is not running while paused.
        progressUpdater.run()
        showControls()
    }

    fun showControls() {
        topBar.animate().cancel()
        bottomBar.animate().cancel()
        topBar.alpha = 1f
        bottomBar.alpha = 1f
        removeCallbacks(controlsHider)
        // The fade is scheduled only during playback, so paused or ended video keeps its bars.
        if (player?.isPlaying == true) postDelayed(controlsHider, 3500L)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While hidden, every key goes to the normal dispatch.
        if (visibility != View.VISIBLE) return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    // A held Center or Enter key toggles only once, while held arrows keep seeking
                    // with each repeat.
                    if (event.repeatCount == 0) togglePlayback()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    seekBy(-10000L)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    seekBy(10000L)
                    return true
                }
                KeyEvent.KEYCODE_BACK -> {
                    close()
                    return true
                }
                else -> showControls()
            }
        }
        // Key-up events, and down events for other keys after they have shown the controls, still
        // reach the children and parents.
        return super.dispatchKeyEvent(event)
    }

    companion object {
        /** Builds the player for file on the overlay's surface and starts it. */
        fun startVideo(overlay: VideoPlayerOverlay, file: File) {
            // Covers the overlay being closed between the kind 18 post and this run.
            if (!overlay.isShowing()) return
            overlay.releasePlayer()
            val exo = ExoPlayer.Builder(overlay.context).build()
            overlay.player = exo
            exo.setVideoSurfaceView(overlay.surfaceView)
            exo.addListener(overlay.playerListener)
            exo.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            exo.prepare()
            // Applies the requested play state, so playback begins once the media is prepared.
            exo.playWhenReady = overlay.playWhenReady
        }
    }
}
