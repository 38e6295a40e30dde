/*
 * Shows a full-screen boot popup built in code. onCreate picks an image or a video from
 * config.bootPopupType and stacks it under a scaled skip label in the top-end corner. When the
 * file is missing, incomplete or cannot be decoded, it closes at once through super.dismiss. A
 * shared main-looper handler runs CountdownTask every second; the task updates the label through
 * SkipLabelUpdater and calls dismissSafely at zero. Back closes the popup, confirm keys are
 * swallowed, and both dismissSafely and onDetachedFromWindow clear the handler and stop the video.
 */
package app.boost.overlay

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import app.desktop.DesktopMarqueeSnapshot
import app.dialog.UiActionRunner
import app.network.CdnSignedDownloader
import app.platform.MediaCodecFilter
import app.range.MathUtils
import app.ui.misc.ScreensaverDialog
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

/**
 * Full-screen boot popup that shows a local image or video with a skip label in the top corner.
 */
class SplashDialog(
    context: Context,
    val config: DesktopMarqueeSnapshot,
    val fallback: () -> Unit
) :
    ScreensaverDialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    /**
     * CountdownTask reposts itself on this handler, so each removeCallbacksAndMessages(null) call
     * drops every pending tick and runnable at once.
     */
    val handler = Handler(Looper.getMainLooper())
    var dismissed = false
    /**
     * Set only for video popups; dismissSafely and onDetachedFromWindow stop playback through this
     * reference.
     */
    var videoView: VideoView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The framework cannot cancel the popup, so it closes through the key handlers or the
        // countdown, which clear the handler first.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.BLACK))
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
        }

        val root = FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
            isFocusable = true
            isFocusableInTouchMode = true
            // The root takes focus itself and blocks its children, so key events reach the
            // dialog's handlers rather than the video or the label.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        // skipSec is the countdown length in seconds, and 0 means no countdown. Unsupported types
        // and unusable files return early after super.dismiss, before any content view is set.
        val skipSec = when (config.bootPopupType) {
            "image" -> {
                val img = config.bootImage
                val path = img.localImagePath
                if (path.isBlank() || !CdnSignedDownloader.isComplete(File(path))) {
                    super.dismiss()
                    return
                }
                val bmp = runCatching {
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(File(path).absolutePath, options)
                    var inSampleSize = 1
                    val width = options.outWidth
                    val height = options.outHeight
                    // Only images larger than 1920x1080 are subsampled. inSampleSize doubles while
                    // half the size divided by it still covers 1920x1080 on both axes. A 3840x2160
                    // file gets 2 and decodes at 1920x1080; a 4000x3000 file also gets 2 and
                    // decodes at 2000x1500.
                    if (width > 1920 || height > 1080) {
                        val halfWidth = width / 2
                        val halfHeight = height / 2
                        while (halfWidth / inSampleSize >= 1920 && halfHeight / inSampleSize >= 1080) {
                            inSampleSize *= 2
                        }
                    }
                    BitmapFactory.decodeFile(File(path).absolutePath, BitmapFactory.Options().apply {
                        inJustDecodeBounds = false
                        this.inSampleSize = inSampleSize
                    })
                }.getOrNull()
                    ?: run {
                        // A thrown exception and a null decode result both end the popup here.
                        super.dismiss()
                        return
                    }
                root.addView(ImageView(context).apply {
                    // FIT_XY stretches the image over the whole screen without keeping its aspect
                    // ratio.
                    scaleType = ImageView.ScaleType.FIT_XY
                    setImageBitmap(bmp)
                }, FrameLayout.LayoutParams(-1, -1))
                // The image duration is clamped to 1..60, so an image popup always counts down,
                // even when the configured value is 0 or negative.
                MathUtils.clamp(img.duration, 1, 60)
            }

            "video" -> {
                val vid = config.bootVideo
                val path = vid.localVideoPath
                if (path.isBlank() || !CdnSignedDownloader.isComplete(File(path))) {
                    super.dismiss()
                    return
                }
                // A video duration of 0 or less means looping playback and no timer; any other
                // value is clamped to 1..120, so 200 becomes 120.
                val skip = if (vid.duration <= 0) 0 else MathUtils.clamp(vid.duration, 1, 120)
                val loop = skip <= 0
                videoView = VideoView(context).apply {
                    // Keeps the video surface below the window so the skip label can draw over it.
                    setZOrderOnTop(false)
                    isFocusable = false
                    isFocusableInTouchMode = false
                    setVideoURI(Uri.fromFile(File(vid.localVideoPath)))
                    setOnPreparedListener(VideoPreparedListener(this@SplashDialog, vid, loop))
                    setOnCompletionListener(VideoCompletionListener(loop, this@SplashDialog, this))
                    setOnErrorListener(VideoErrorListener(this@SplashDialog))
                }
                // Delay for the UiActionRunner posted next: 8000 ms below Lollipop, 3000 ms from
                // Lollipop on.
                val timeoutMs = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 8000L else 3000L
                handler.postDelayed(UiActionRunner(9, this), timeoutMs)
                root.addView(videoView, FrameLayout.LayoutParams(-1, -1))
                if (vid.duration <= 0) 0 else MathUtils.clamp(vid.duration, 1, 120)
            }

            else -> {
                super.dismiss()
                return
            }
        }

        // Uses the physical display size. When the window service is missing or reports zero,
        // 1920x1080 is assumed.
        val screenSize = Point().apply {
            (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getRealSize(this)
        }
        if (screenSize.x <= 0 || screenSize.y <= 0) {
            screenSize.x = 1920
            screenSize.y = 1080
        }
        // Scale against the long and short side so orientation does not matter.
        val screenWidthForScale = max(screenSize.x, screenSize.y).coerceAtLeast(1)
        val screenHeightForScale = min(screenSize.x, screenSize.y).coerceAtLeast(1)
        val widthScale = screenWidthForScale / 1920f
        val heightScale = screenHeightForScale / 1080f
        // The scale is measured against a 1920x1080 reference and never drops below 0.1. On
        // 1280x720 or 720x1280 both ratios are about 0.667.
        val finalScale = MathUtils.atLeast(min(widthScale, heightScale), 0.1f)

        // Each margin is the larger of a scaled constant and a share of the screen. At 1280x720,
        // top is max(37, 43) = 43 px and right is max(48, 64) = 64 px.
        val marginTop = max((56f * finalScale).toInt(), (screenHeightForScale * 0.06f).toInt())
        val marginRight = max((72f * finalScale).toInt(), (screenWidthForScale * 0.05f).toInt())
        val textSize = 26f * finalScale
        // Padding keeps minimums of 12 and 6 px; at scale 0.667 it comes to 18 by 8.
        val padHorizontal = (28f * finalScale).toInt().coerceAtLeast(12)
        val padVertical = (12f * finalScale).toInt().coerceAtLeast(6)
        val radius = 20f * finalScale

        val skipView = TextView(context).also {
            MediaCodecFilter.styleText(it, if (skipSec > 0) "跳过 ${skipSec}s" else "跳过", Color.WHITE, 0, textSize)
            it.gravity = Gravity.CENTER
            it.setPadding(padHorizontal, padVertical, padHorizontal, padVertical)
            it.background = GradientDrawable().apply {
                setColor(Color.argb(180, 0, 0, 0))
                cornerRadius = radius
            }
            // The label takes no clicks, focus or accessibility, so it cannot pull focus away from
            // the root.
            it.isClickable = false
            it.isFocusable = false
            it.isFocusableInTouchMode = false
            it.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            it.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        root.addView(skipView, FrameLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.END or Gravity.TOP
            topMargin = marginTop
            rightMargin = marginRight
        })

        // Image popups always enter this branch, and videos only when they have a timer. Looping
        // videos show the plain label and never close by themselves.
        if (config.bootPopupType != "video" || skipSec > 0) {
            val labelUpdater = SkipLabelUpdater(skipView, this)
            // Clears everything queued on the handler before the countdown starts, including the
            // UiActionRunner posted for a video.
            handler.removeCallbacksAndMessages(null)
            if (skipSec > 0) {
                // The first tick runs one second after the label first shows skipSec.
                handler.postDelayed(CountdownTask(Ref.IntRef().apply { element = skipSec }, this, labelUpdater), 1000)
            }
        } else {
            skipView.text = "跳过"
        }

        setContentView(root)
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        // Raises the label above the video view that was added earlier.
        skipView.bringToFront()
        root.requestFocus()
    }

    fun dismissSafely() {
        // Pending ticks are removed first, so no CountdownTask runs after the dialog closes.
        handler.removeCallbacksAndMessages(null)
        runCatching {
            videoView?.stopPlayback()
            super.dismiss()
        }.onFailure {
            fallback()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                dismissSafely()
                true
            }

            // Confirm keys are consumed without any action, so they neither skip the popup nor
            // reach the video.
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_SELECT,
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_ENTER -> true

            else -> super.onKeyDown(keyCode, event)
        }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Back closes the popup on ACTION_DOWN; the matching ACTION_UP goes through the
                // default dispatch.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    dismissSafely()
                    true
                } else {
                    super.dispatchKeyEvent(event)
                }
            }

            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_SELECT,
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_ENTER -> true

            else -> super.dispatchKeyEvent(event)
        }

    override fun onBackPressed() {
        dismissSafely()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Covers closes that bypass dismissSafely, so the handler and the player do not outlive
        // the window.
        handler.removeCallbacksAndMessages(null)
        videoView?.stopPlayback()
    }

    class SkipLabelUpdater(private val view: TextView, private val host: SplashDialog) : (Int) -> Unit {
        override fun invoke(sec: Int) {
            val text = "跳过 ${sec}s"
            view.text = text
        }
    }
}
