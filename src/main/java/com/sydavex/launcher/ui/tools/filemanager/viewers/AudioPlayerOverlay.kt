/*
 * Plays one audio file in a full-screen overlay. A title and clock bar sits on top, the file name
 * and format line are centred, and a play button, elapsed time, drawn progress track and total
 * length run along the bottom. show fills the labels, makes the view visible and focused, then
 * replaces any earlier MediaPlayer with a new one prepared asynchronously. That player's prepared,
 * completion and error callbacks go to listener objects that receive this overlay. Keys and the
 * play button go through togglePlayback and seekBy, which both end in showControls, so every
 * action restarts the hide timer; close and releasePlayer cancel handler callbacks and free the
 * player.
 */
package com.sydavex.launcher.ui.tools.filemanager.viewers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.sydavex.launcher.R
import com.sydavex.launcher.ui.common.LucideIconView

import app.filebrowser.MediaUtils
import app.storage.model.FileModel
import app.platform.MediaCodecFilter
import app.tasks.TaskRunnable
import app.ui.tasks.CompletionListener
import app.ui.tasks.ErrorListener
import app.ui.tasks.PreparedListener
import app.ui.tasks.ViewCompatHelper

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 精简音频播放悬浮层。
 * 暂停时常显控件，播放时 3.5 秒无操作自动淡出、操作即出现。
 *
 * 按键语义：
 * - 中键 / 确认键：播放 / 暂停
 * - 左/右：快退 / 快进 10 秒
 * - 返回键：关闭
 */
class AudioPlayerOverlay(
    context: Context,
    private val onClose: (String?) -> Unit
) : FrameLayout(context) {
    /**
     * Main-looper handler, so the hide timer and progress updates queued here run on the UI thread
     * that owns these views.
     */
    @get:JvmName("getPlayerHandler") val handler = Handler(Looper.getMainLooper())
    /**
     * 24-hour hour:minute pattern used for the clock in the top bar.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    val topBar: LinearLayout
    private val titleText: TextView
    private val subtitleText: TextView

    private val centerTitle: TextView
    private val infoText: TextView

    val bottomBar: LinearLayout
    val playButton: LucideIconView
    val currentTimeText: TextView
    val progressBar: SeekBarView
    val durationText: TextView

    /**
     * Posted 3.5 seconds after showControls while audio is playing, and removed again on every
     * later showControls and in releasePlayer.
     */
    private val hideControlsTask = TaskRunnable(1, this)

    /**
     * Posted from togglePlayback each time playback starts; removed in releasePlayer.
     */
    val progressUpdater = ProgressUpdater(this)

    /**
     * Null before the first show and after releasePlayer; togglePlayback and seekBy return early
     * while it is null.
     */
    var mediaPlayer: MediaPlayer? = null
    /**
     * True once the current player has finished preparing; togglePlayback and seekBy return early
     * until then.
     */
    private var playerPrepared = false
    /**
     * Kept so close can report which file was open; cleared there after the path is read.
     */
    private var file: File? = null

    init {
        // Hidden until show is called; dispatchKeyEvent passes every key straight through while
        // the overlay is not visible.
        visibility = View.GONE
        setBackgroundColor(Color.parseColor("#0B0F19"))
        // Focusable in both modes so the requestFocus posted by show succeeds and key events reach
        // dispatchKeyEvent.
        isFocusable = true
        isFocusableInTouchMode = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ViewCompatHelper.applyApi26Defaults(this)
        }

        // 控件裁剪允许超出边界
        clipChildren = false
        clipToPadding = false

        // --- 顶部：标题 + 时钟 ---
        topBar = MediaCodecFilter.createLinearLayout(context, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL).apply {
            setPadding(60, 40, 60, 20)
            background = GradientDrawable().apply {
                // Dark at the top fading to transparent so the white title and clock stay readable
                // over the background.
                colors = intArrayOf(Color.argb(230, 10, 15, 26), Color.TRANSPARENT)
                orientation = GradientDrawable.Orientation.TOP_BOTTOM
            }
        }

        titleText = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 36f)
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.MIDDLE
            includeFontPadding = false
            setShadowLayer(6f, 0f, 2f, Color.argb(180, 0, 0, 0))
        }
        // Zero width with weight 1 makes the title take all space left after the clock, and the
        // middle ellipsis trims long names to fit.
        topBar.addView(titleText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        subtitleText = TextView(context).apply {
            setTextColor(Color.rgb(203, 213, 225))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            setShadowLayer(4f, 0f, 2f, Color.argb(140, 0, 0, 0))
        }
        topBar.addView(subtitleText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(topBar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))

        // --- 中央：大图标 + 文件名 ---
        centerTitle = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 34f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.MIDDLE
        }
        infoText = TextView(context).apply {
            setTextColor(Color.rgb(148, 163, 184))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
            gravity = Gravity.CENTER
            includeFontPadding = false
        }
        val centerBox = MediaCodecFilter.createLinearLayout(context, LinearLayout.VERTICAL, Gravity.CENTER).apply {
            addView(LucideIconView(context).apply { setImageResource(R.drawable.ic_lucide_audio_file) }, LinearLayout.LayoutParams(120, 120))
            addView(centerTitle, LinearLayout.LayoutParams(540, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 28 })
            addView(infoText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 12 })
        }
        addView(centerBox, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // --- 底部：播放按钮 + 进度 ---
        bottomBar = MediaCodecFilter.createLinearLayout(context, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL).apply {
            background = GradientDrawable().apply {
                // Reverse of the top gradient: transparent above, dark at the bottom edge behind
                // the time and progress row.
                colors = intArrayOf(Color.TRANSPARENT, Color.argb(230, 10, 15, 26))
                orientation = GradientDrawable.Orientation.TOP_BOTTOM
            }
            setPadding(60, 24, 60, 48)
        }

        playButton = LucideIconView(context).apply {
            // Shows the pause icon from the start; togglePlayback switches it to play when pausing
            // and back to pause when resuming.
            setImageResource(R.drawable.ic_lucide_pause)
            isClickable = true
            setOnClickListener { togglePlayback() }
        }
        bottomBar.addView(playButton, (LinearLayout.LayoutParams(48, 48).apply { marginEnd = 24 }))

        currentTimeText = TextView(context).apply {
            text = "00:00"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 34f)
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            setShadowLayer(4f, 0f, 2f, Color.argb(140, 0, 0, 0))
        }
        bottomBar.addView(currentTimeText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = 24 })

        progressBar = SeekBarView(context)
        // Zero width with weight 1 lets the track stretch between the elapsed and total time
        // labels; the bar is 32 px tall and draws its 10 px track centred inside.
        bottomBar.addView(progressBar, LinearLayout.LayoutParams(0, 32, 1f))

        durationText = TextView(context).apply {
            text = "00:00"
            setTextColor(Color.rgb(148, 163, 184))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 32f)
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            gravity = Gravity.END
            setShadowLayer(4f, 0f, 2f, Color.argb(140, 0, 0, 0))
        }
        bottomBar.addView(durationText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = 24 })
        addView(bottomBar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

    }

    fun play(model: FileModel) {
        val file = model.file
        this.file = file
        titleText.text = model.name
        centerTitle.text = model.name
        val size = MediaUtils.formatFileSize(file.length())
        val ext = file.extension.uppercase()
        // A file without an extension shows AUDIO in place of the upper-cased extension, so
        // song.mp3 gives MP3.
        infoText.text = "${if (ext.isBlank()) "AUDIO" else ext} 格式音频    $size"
        playButton.setImageResource(R.drawable.ic_lucide_pause)
        currentTimeText.text = "00:00"
        durationText.text = "00:00"
        progressBar.progress = 0f.coerceIn(0f, 1f)
        progressBar.invalidate()
        // The clock is captured once, at the moment show runs.
        subtitleText.text = timeFormat.format(Date())

        visibility = View.VISIBLE
        // Posted so focus is requested after the visibility change is processed; without focus,
        // key presses would not be dispatched to this overlay.
        post { requestFocus() }
        showControls()

        // 初始化播放器
        releasePlayer()
        try {
            MediaPlayer().apply {
                // Assigned before setDataSource so that, if that call throws, close in the catch
                // still finds and releases this half-built player.
                mediaPlayer = this
                setDataSource(context, Uri.fromFile(file))
                val preparedListener = PreparedListener(this@AudioPlayerOverlay)
                setOnPreparedListener { p ->
                    playerPrepared = true
                    preparedListener.onPrepared(p)
                }
                setOnCompletionListener(CompletionListener(this@AudioPlayerOverlay))
                setOnErrorListener(ErrorListener(this@AudioPlayerOverlay))
                // Returns at once; preparation completes later through the callback passed to
                // setOnPreparedListener.
                prepareAsync()
            }
        } catch (e: Exception) {
            // close runs before the toast, so the overlay is hidden and onClose gets the path even
            // when the player could not be set up.
            close()
            Toast.makeText(context, "音频播放异常: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    fun close() {
        // Read before file is cleared below; null when close runs with no file open.
        val closedPath = file?.absolutePath
        releasePlayer()
        visibility = View.GONE
        file = null
        onClose(closedPath)
    }

    /**
     * Only key-down events are handled here; key-up events, and every key while the overlay is
     * hidden, go to the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (visibility != View.VISIBLE) return super.dispatchKeyEvent(event)
        val code = event.keyCode
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (code) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    // Holding the key sends repeats with repeatCount above 0; they are consumed
                    // but ignored, so a held key does not toggle over and over. The seek keys make
                    // no such check, so each repeat moves another 10 seconds.
                    if (event.repeatCount == 0) togglePlayback()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    seekBy(-10000)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    seekBy(10000)
                    return true
                }
                KeyEvent.KEYCODE_BACK -> {
                    close()
                    return true
                }
                else -> showControls()
            }
        }
        // Key-up events and keys other than those above reach this line; the other keys have only
        // woken the controls, so they can still be handled elsewhere.
        return super.dispatchKeyEvent(event)
    }

    fun togglePlayback() {
        // Does nothing before show has created and prepared a player or after releasePlayer.
        val mp = mediaPlayer ?: return
        if (!playerPrepared) return
        if (mp.isPlaying) {
            mp.pause()
            playButton.setImageResource(R.drawable.ic_lucide_play)
            showControls()
        } else {
            val duration = mp.duration
            val position = mp.currentPosition
            // Resuming within 500 ms of the end restarts from the top: with duration 180000 and
            // position 179700, 179700 >= 179500, so it seeks to 0 first. A duration of 0 or less
            // skips this check.
            if (duration > 0 && position >= duration - 500) {
                mp.seekTo(0)
            }
            mp.start()
            playButton.setImageResource(R.drawable.ic_lucide_pause)
            showControls()
            // Removing before posting keeps a single progressUpdater queued even when playback is
            // toggled repeatedly.
            handler.removeCallbacks(progressUpdater)
            handler.post(progressUpdater)
        }
    }

    fun seekBy(offsetMs: Int) {
        val mp = mediaPlayer ?: return
        if (!playerPrepared) return
        val current = mp.currentPosition
        val duration = mp.duration
        // Clamped to the track: from 5000 ms a -10000 offset gives 0, and from 175000 a +10000
        // offset with duration 180000 gives 180000.
        val target = (current + offsetMs).coerceIn(0, if (duration > 0) duration else 0)
        mp.seekTo(target)
        // The bar and labels update at once rather than on the next progress tick, and only when
        // the duration is known, so no division by zero happens; for example 45000 / 180000 =
        // 0.25.
        if (duration > 0) {
            progressBar.progress = (target.toFloat() / duration).coerceIn(0f, 1f)
            progressBar.invalidate()
            currentTimeText.text = MediaUtils.formatDuration(target)
            durationText.text = MediaUtils.formatDuration(duration)
        }
        showControls()
    }

    fun showControls() {
        // Cancelling a running fade first stops it from overriding the alpha set just below.
        topBar.animate().cancel()
        bottomBar.animate().cancel()
        topBar.alpha = 1f
        bottomBar.alpha = 1f
        // Clearing the pending task restarts the 3.5 s countdown from this action.
        handler.removeCallbacks(hideControlsTask)
        // 仅在播放时才自动隐藏，暂停时常显控件
        if (mediaPlayer?.isPlaying == true) {
            handler.postDelayed(hideControlsTask, 3500L)
        }
    }

    fun releasePlayer() {
        // Both pending callbacks are dropped along with the player, so nothing queued for it stays
        // on the handler.
        handler.removeCallbacks(hideControlsTask)
        handler.removeCallbacks(progressUpdater)
        // stop() 在未就绪状态下会抛异常，release() 需单独执行
        runCatching { mediaPlayer?.stop() }
        runCatching { mediaPlayer?.release() }
        // Cleared so togglePlayback and seekBy become no-ops until the next show.
        mediaPlayer = null
        playerPrepared = false
    }

    /**
     * Progress track drawn by hand; it has no touch handling and repaints only when a caller sets
     * progress and calls invalidate.
     */
    class SeekBarView(context: Context) : View(context) {
        /**
         * Fraction of the track that is filled, expected in 0..1; the callers in the overlay clamp
         * it before assigning.
         */
        var progress = 0f
        private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(65, 255, 255, 255) }
        private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(56, 189, 248) }
        private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(90, 56, 189, 248) }
        private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        private val trackRect = RectF()
        private val progressRect = RectF()
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val w = width.toFloat(); val h = height.toFloat()
            val trackH = 10f
            // Centres the 10 px track vertically; in the 32 px tall slot it spans y 11 to 21.
            val top = (h - trackH) / 2f
            val bottom = top + trackH
            trackRect.set(0f, top, w, bottom)
            canvas.drawRoundRect(trackRect, trackH / 2f, trackH / 2f, trackPaint)
            // Width of the filled part: progress 0.25 on an 800 px track fills 200 px, and nothing
            // is filled at 0.
            val filledW = progress * w
            if (filledW > 0f) {
                progressRect.set(0f, top, filledW, bottom)
                canvas.drawRoundRect(progressRect, trackH / 2f, trackH / 2f, progressPaint)
            }
            // thumb
            val cx = filledW.coerceIn(12f, w - 12f)
            // The thumb centre is kept 12 px inside each end, so at progress 0 it sits at x 12 and
            // at 1 on an 800 px track at x 788. A 14 px translucent halo is drawn under a 7 px
            // white dot.
            canvas.drawCircle(cx, h / 2f, 14f, glowPaint)
            canvas.drawCircle(cx, h / 2f, 7f, thumbPaint)
        }
    }
}
