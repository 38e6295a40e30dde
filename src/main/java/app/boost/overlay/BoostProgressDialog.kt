/*
 * Shows a full-screen, dimmed boost animation: when the dialog appears, a rocket icon with a flame
 * and a ring drops into place, and then the flame and ring pulse. showResult stops the pulse,
 * turns the icon and ring accent green, replays the drop, expands and fades the ring, swaps the
 * texts and schedules dismissSafely 1200 ms later. init builds every view with fixed pixel sizes
 * inside a 1920×1080 frame. Both animators are shared fields that showResult and the dismiss
 * listener cancel and clear, and every dismissal calls dismissCallback.onDismissAll.
 */
package app.boost.overlay

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.boost.BoostResult
import app.platform.AppHelpers
import app.platform.MediaCodecFilter
import app.ui.misc.ScreensaverDialog
import com.sydavex.launcher.R
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.common.LucideIconView

class BoostProgressDialog(
    context: Context,
    val boostListener: ((BoostResult) -> Any?) -> Any?,
    val dismissCallback: () -> Any?
) : ScreensaverDialog(context) {

    /**
     * The handler uses the main looper, so the delayed dismiss in showResult runs on the UI
     * thread.
     */
    val handler = Handler(Looper.getMainLooper())

    val ringView: View
    val flameView: View
    val iconView: LucideIconView
    val iconContainer: FrameLayout
    val titleView: TextView
    private val messageView: TextView
    val contentLayout: LinearLayout
    /**
     * These animators are kept as fields so that showResult and the dismiss listener can cancel
     * them and drop the references.
     */
    var pulseAnimator: ValueAnimator? = null
    var iconAnimator: ValueAnimator? = null
    var done = false

    companion object {
        const val DEFAULT_STATE = 0
    }

    init {
        // The ring starts invisible at half size; the pulse or the result animation later sets its
        // visible alpha and scale.
        ringView = View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(3, Color.argb(220, 255, 170, 0))
                setColor(Color.argb(24, 255, 170, 0))
            }
            alpha = 0.0f
            scaleX = 0.5f
            scaleY = 0.5f
        }

        // The flame gradient runs from pale yellow through orange and red to transparent at the
        // bottom, and the flame stays hidden until the pulse raises its alpha.
        flameView = View(context).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.rgb(255, 255, 220),
                    Color.rgb(255, 152, 0),
                    Color.rgb(244, 67, 54),
                    Color.TRANSPARENT
                )
            ).apply {
                cornerRadius = 14f
            }
            alpha = 0.0f
        }

        iconView = LucideIconView(context).apply {
            setImageResource(R.drawable.lucide_rocket)
            setColorFilter(Color.rgb(255, 180, 20))
        }

        iconContainer = FrameLayout(context).apply {
            clipChildren = false
            // The 17×33 flame covers y 44 to 77 of the 92 px container, which overlaps the lower
            // part of the 58 px centered rocket at y 17 to 75.
            addView(flameView, FrameLayout.LayoutParams(17, 33, Gravity.CENTER_HORIZONTAL).apply {
                topMargin = 44
            })
            addView(iconView, FrameLayout.LayoutParams(58, 58, Gravity.CENTER))
        }

        val iconRoot = FrameLayout(context).apply {
            clipChildren = false
            // The ring and the icon container share the same 92 px square and center, so the ring
            // scales around the rocket.
            addView(ringView, FrameLayout.LayoutParams(92, 92, Gravity.CENTER))
            addView(iconContainer, FrameLayout.LayoutParams(92, 92, Gravity.CENTER))
        }

        titleView = TextView(context).apply {
            text = "火箭点火，正在极速清理…"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 28.0f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            includeFontPadding = false
            // The title keeps to one line and the message to at most two, and both ellipsize at
            // the end, so long text cannot make the 550 px card grow taller.
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

        messageView = TextView(context).apply {
            text = "正在深度终止后台驻留进程与缓存垃圾…"
            setTextColor(Color.argb(230, 255, 255, 255))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 22.0f)
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }

        contentLayout = MediaCodecFilter.createLinearLayout(context, LinearLayout.VERTICAL, Gravity.CENTER).apply {
            setPadding(38, 34, 38, 34)
            clipChildren = false
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#2A2A2A"))
                cornerRadius = 22f
            }
            addView(iconRoot, LinearLayout.LayoutParams(92, 92).apply {
                bottomMargin = 14
            })
            addView(titleView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            addView(messageView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 10 })
        }

        // requestWindowFeature comes before setContentView, as the platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // With a transparent window background and a 0.65 dim, only the rounded card draws opaque
        // over the darkened screen.
        window?.setDimAmount(0.65f)

        val rootFrame = FrameLayout(context).apply {
            clipChildren = false
            clipToPadding = false
            addView(contentLayout, FrameLayout.LayoutParams(
                550,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
        }

        val scaledView = TvScreenScaler(context).apply {
            clipChildren = false
            clipToPadding = false
            // rootFrame gets a fixed 1920×1080 layout, and every pixel size in this dialog is
            // measured against that frame.
            addView(rootFrame, ViewGroup.LayoutParams(1920, 1080))
        }

        setContentView(scaledView)

        // The entrance and the pulse start only once the dialog is actually on screen.
        setOnShowListener {
            startFlamePulse()
        }

        // Stops both animators so they no longer update views after dismissal, then notifies
        // dismissCallback. This runs on every dismissal, including the timed one that showResult
        // schedules.
        setOnDismissListener {
            pulseAnimator?.cancel()
            pulseAnimator = null
            iconAnimator?.cancel()
            iconAnimator = null
            dismissCallback()
        }
    }

    override fun onStart() {
        super.onStart()
        // The window is made to match the screen on every onStart, so the 1920×1080 frame and the
        // centered card fill it.
        window?.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    /**
     * Drops the rocket from 135 px above into place over 700 ms with a slight overshoot, sets
     * flame and ring alpha to 0 at once, and then starts the endless pulse.
     */
    private fun startFlamePulse() {
        // 火箭由上方落下
        iconContainer.translationY = -135f
        iconContainer.alpha = 0f
        iconContainer.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(700)
            .setInterpolator(OvershootInterpolator(1.2f))
            .start()

        // 重置火焰与光环的状态
        flameView.animate().alpha(0f).scaleY(1f).scaleX(1f).setDuration(0).start()
        ringView.animate().alpha(0f).setDuration(0).start()

        // A value from 0 to 1 runs 600 ms in each direction and reverses forever, and each
        // property is a linear map of it: flame alpha runs 0.45 to 1.0, flame scaleY 0.92 to 1.14,
        // ring alpha 0.4 to 0.85 and ring scale 0.92 to 1.08. For example, at value 0.5 the flame
        // has alpha 0.725 and scaleY 1.03.
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 600
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener { animator ->
                val value = animator.getAnimatedValue() as Float
                flameView.alpha = 0.45f + 0.55f * value
                flameView.scaleY = 0.92f + 0.22f * value
                ringView.alpha = 0.4f + 0.45f * value
                ringView.scaleX = 0.92f + 0.16f * value
                ringView.scaleY = 0.92f + 0.16f * value
            }
            start()
        }
    }

    /** Dismisses the dialog if it is still showing; a window already gone is ignored. */
    fun dismissSafely() {
        if (isShowing) runCatching { dismiss() }
    }

    fun showResult(result: BoostResult) {
        if (done) return

        // The pulse is cancelled before anything else so its update listener cannot overwrite the
        // ring values set below.
        pulseAnimator?.cancel()
        pulseAnimator = null
        iconAnimator?.cancel()
        iconAnimator = null

        val accentColor = Color.rgb(0, 245, 180)
        // 重置状态：起跳位置上移（translationY 负值），透明度 0
        iconContainer.translationY = -135f
        // translationX is reset as well, so the rocket lands exactly on the center.
        iconContainer.translationX = 0f
        iconContainer.alpha = 0f
        iconView.setColorFilter(accentColor)

        // A new ring background replaces the orange one with the accent color and a thicker 4 px
        // stroke.
        ringView.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke(4, accentColor)
            setColor(Color.argb(40, 0, 245, 180))
        }
        ringView.scaleX = 0.4f
        ringView.scaleY = 0.4f
        ringView.alpha = 0.9f

        // 火箭由上方落回中心位置
        iconContainer.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(600)
            .setInterpolator(OvershootInterpolator(1.4f))
            .start()

        // The ring bursts outward from 0.4x to 2.4x, which is about 37 px to 221 px across, while
        // its alpha falls from 0.9 to 0 over 650 ms.
        ringView.animate()
            .scaleX(2.4f).scaleY(2.4f).alpha(0f)
            .setDuration(650)
            .setInterpolator(DecelerateInterpolator())
            .start()

        titleView.text = "加速完成！"
        titleView.setTextColor(Color.WHITE)

        // A blank message, or one that contains any of the three listed words, is replaced by the
        // generic success text; any other message is shown as given.
        val displayMessage = when {
            result.message.isBlank() -> "已为您深度释放运行内存，系统运行更流畅！"
            result.message.contains("过期") || result.message.contains("过去") || result.message.contains("拒绝") -> "已为您深度释放运行内存，系统运行更流畅！"
            else -> result.message
        }
        AppHelpers.setTextWithRgb(messageView, displayMessage, 180, 245, 215)

        // The 1200 ms delay gives the 600 ms drop and the 650 ms ring burst time to finish before
        // dismissSafely is called.
        handler.postDelayed({ dismissSafely() }, 1200)
    }
}
