/*
 * Builds and runs a modal, TV-style upgrade prompt. onCreate assembles a white card with a banner,
 * a title, a version line, scrollable release notes and one or two D-pad buttons, then passes it
 * through TvScreenScaler before setting it as content. The update button's click goes to
 * ActionClickListener. After that, showProgress, restoreButton and onDownloadFinished switch that
 * button between its normal look, a wide progress bar and back again. When forceUpdate is set, the
 * back-key, outside-tap and later-button dismissals are all withheld.
 */
package app.upgrade2

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.background.ActionClickListener
import app.common.applyTextStyle
import app.packages.PackageHelper
import app.ui.misc.ScreensaverDialog
import app.ui.misc.ToastHelper
import app.ui.misc.setElevationCompat
import app.upgrade.AppUpgradeInfo
import com.sydavex.launcher.R
import com.sydavex.launcher.platform.packagemanager.ApkDownloadManager
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * TV 风格升级弹窗：顶部横幅 + 标题与版本信息 + 可滚动的更新说明 + 居中按钮。
 */
class UpgradeDialog(
    activity: Activity,
    internal val upgrade: AppUpgradeInfo,
    internal val downloadManager: ApkDownloadManager,
    internal val callback: (() -> Unit)?
) : ScreensaverDialog(activity) {

    /**
     * Set to true by showProgress and back to false by restoreButton. While it is true, both focus
     * callbacks from styleButton keep the label white instead of following focus.
     */
    internal var busy = false
    internal var statusText: String? = null
    /**
     * These lateinit views are assigned only when styleButton runs with isPrimary true. Any method
     * that uses them must run after onCreate has styled the update button.
     */
    internal lateinit var upgradeBtnLabel: TextView
    internal lateinit var progressFillView: View
    /**
     * Stays null for forced upgrades, so every use outside the non-forced branch goes through a
     * safe call.
     */
    private var laterButton: FocusOutlineFrame? = null
    internal lateinit var updateButton: FocusOutlineFrame
    private lateinit var buttonsRow: LinearLayout
    private lateinit var cardLayout: LinearLayout
    /**
     * handleDpadKey scrolls this view while a button holds focus. It is null until onCreate
     * assigns it.
     */
    private var descriptionScroll: ScrollView? = null

    /**
     * The install callback is posted here, so restoreButton touches views on the main thread
     * whatever thread delivers the result.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Has zero core threads, at most one thread and an unbounded queue. Submitted tasks therefore
     * run one after another on a single worker, which ends once the queue is empty because
     * keep-alive is zero.
     */
    internal val executor: ExecutorService = ThreadPoolExecutor(
        0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>()
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        window?.apply {
            // The transparent window background lets only the rounded card show, while the 0.65
            // dim darkens the screen behind it.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val params = attributes
            params.dimAmount = 0.65f
            attributes = params
        }

        if (upgrade.forceUpdate) {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }

        // Full-screen layer behind the card. It is clickable in both modes so taps never pass
        // through, but only optional upgrades attach the dismiss listener.
        val rootContainer = FrameLayout(context).apply {
            isClickable = true
            isFocusable = false
            clipChildren = false
            clipToPadding = false
            if (!upgrade.forceUpdate) {
                setOnClickListener { dismiss() }
            }
        }

        val wrapper = FrameLayout(context).apply {
            clipChildren = false
            clipToPadding = false
        }

        cardLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.WHITE)
                cornerRadius = 28f
            }
            setElevationCompat(24f)
            // The card is clickable so taps on it are consumed here and never reach the root's
            // dismiss listener.
            isClickable = true
            isFocusable = false
            isFocusableInTouchMode = false
        }

        val banner = ImageView(context).apply {
            setImageResource(R.drawable.upgrade_banner)
            scaleType = ImageView.ScaleType.FIT_XY
            drawable?.isFilterBitmap = true
        }
        // The width 960 is repeated for the banner, the wrapper params and the root params. They
        // must change together, or the banner will stop lining up with the card edges.
        cardLayout.addView(banner, LinearLayout.LayoutParams(960, 190))

        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(70, 26, 70, 52)
            clipChildren = false
            clipToPadding = false
        }

        val titleText = "秒速升级" + context.getString(R.string.app_name)
        // Uses the server title unless it is blank or equals the generic default phrase. In that
        // case it falls back to the headline built from the app name.
        val headline = upgrade.title.takeIf {
            it.isNotBlank() && it != "发现新版本"
        } ?: titleText

        val titleView = TextView(context).apply {
            applyTextStyle(this, headline, 0xFF1A1A1A.toInt(), 0, 40f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            includeFontPadding = false
            paint.flags = paint.flags or Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG
        }
        body.addView(titleView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        // apkSize is treated as bytes. For example, 15728640 / 1024 / 1024 = 15.0, giving " (15.0
        // MB)". A size of zero or below leaves out the size entirely.
        val sizeText = if (upgrade.apkSize > 0) {
            " (${String.format(Locale.US, "%.1f MB", upgrade.apkSize / 1024.0 / 1024.0)})"
        } else ""
        // A leading "v" is stripped before one is added back, so the prefix is never doubled. A
        // blank name falls back to the built-in default.
        val subtitle = "版本 v${upgrade.versionName.removePrefix("v").ifBlank { "1.0.0" }}$sizeText"
        val subtitleView = TextView(context).apply {
            applyTextStyle(this, subtitle, 0xFF737373.toInt(), 0, 26f)
            gravity = Gravity.CENTER
            includeFontPadding = false
            typeface = Typeface.DEFAULT_BOLD
            paint.flags = paint.flags or Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG
        }
        body.addView(
            subtitleView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 10 }
        )

        // Not focusable, so the buttons keep focus and the notes are scrolled through
        // handleDpadKey instead.
        val scrollView = DescriptionScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            isFocusable = false
            isFocusableInTouchMode = false
            setPadding(60, 0, 60, 0)
        }
        descriptionScroll = scrollView
        val descriptionText = TextView(context).apply {
            // Shows the trimmed description, or the built-in bullet list when the description is
            // empty or only whitespace.
            text = upgrade.description.trim().ifBlank {
                "• 优化运行速度与稳定性\n• 修复若干已知问题，提升使用体验"
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
            setTextColor(0xFF262626.toInt())
            // Adds 8 px of extra spacing on top of a 1.3 multiplier for each line.
            setLineSpacing(8f, 1.3f)
            includeFontPadding = false
            paint.flags = paint.flags or Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG
            gravity = Gravity.START
            isFocusable = false
            isFocusableInTouchMode = false
        }
        scrollView.addView(descriptionText, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ))
        body.addView(
            scrollView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 20
                bottomMargin = 46
            }
        )

        buttonsRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            clipChildren = false
            clipToPadding = false
        }

        // A generated id is needed so the nextFocus*Id links below have something to point at.
        updateButton = FocusOutlineFrame(context).apply {
            id = View.generateViewId()
        }
        styleButton(updateButton, "立即更新", isPrimary = true)
        // Downloads the APK (or installs the one already downloaded) unless a download is running.
        updateButton.setOnClickListener(ActionClickListener(7, this))

        if (!upgrade.forceUpdate) {
            laterButton = FocusOutlineFrame(context).apply {
                id = View.generateViewId()
            }
            styleButton(laterButton!!, "稍后再说", isPrimary = false)
            laterButton!!.setOnClickListener { dismiss() }

            // The update button is 300 wide here and the later button 240, with a 32 margin
            // between them. restoreButton relies on the same 300.
            buttonsRow.addView(updateButton, LinearLayout.LayoutParams(300, 80))
            val spacer = LinearLayout.LayoutParams(240, 80).apply { leftMargin = 32 }
            buttonsRow.addView(laterButton, spacer)

            updateButton.nextFocusRightId = laterButton!!.id
            laterButton!!.nextFocusLeftId = updateButton.id
            // 设置焦点自链，防止按方向键跳到其他元素
            updateButton.nextFocusLeftId = updateButton.id
            updateButton.nextFocusUpId = updateButton.id
            updateButton.nextFocusDownId = updateButton.id
            laterButton!!.nextFocusRightId = laterButton!!.id
            laterButton!!.nextFocusUpId = laterButton!!.id
            laterButton!!.nextFocusDownId = laterButton!!.id
            // Key listeners run before the default focus search, so handleDpadKey decides every
            // D-pad press. From update, right moves to later and left is swallowed. From later,
            // left moves to update and right is swallowed.
            updateButton.setOnKeyListener { _, keyCode, event ->
                handleDpadKey(keyCode, event, null, laterButton)
            }
            laterButton!!.setOnKeyListener { _, keyCode, event ->
                handleDpadKey(keyCode, event, updateButton, null)
            }
        } else {
            // The single forced button is 340 wide, the width that restoreButton restores for
            // forced upgrades.
            buttonsRow.addView(updateButton, LinearLayout.LayoutParams(340, 80))
            // 强制升级只有一个按钮，设置焦点自链防止跳走
            updateButton.nextFocusLeftId = updateButton.id
            updateButton.nextFocusRightId = updateButton.id
            updateButton.nextFocusUpId = updateButton.id
            updateButton.nextFocusDownId = updateButton.id
            // With no neighbours, left and right are both swallowed, and up and down scroll the
            // notes.
            updateButton.setOnKeyListener { _, keyCode, event ->
                handleDpadKey(keyCode, event, null, null)
            }
        }

        val btnRowParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER_HORIZONTAL }
        body.addView(buttonsRow, btnRowParams)

        cardLayout.addView(
            body,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )

        wrapper.addView(
            cardLayout,
            FrameLayout.LayoutParams(960, FrameLayout.LayoutParams.WRAP_CONTENT)
        )

        rootContainer.addView(
            wrapper,
            FrameLayout.LayoutParams(
                960,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )

        // The content is the view returned by the scaler, not rootContainer itself.
        val scaledRoot = TvScreenScaler.ScaleMath.createScaler(context, rootContainer)
        setContentView(scaledRoot)

        // The window fills the screen so the root catches taps everywhere and Gravity.CENTER
        // centres the card.
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )

        // Focus is requested after the first layout pass and again when the dialog is shown, so
        // the update button starts focused whichever happens last.
        updateButton.post {
            updateButton.requestFocus()
        }
        setOnShowListener { updateButton.requestFocus() }
        // Back is consumed on both down and up. It dismisses only on up and only for optional
        // upgrades, so for forced upgrades it does nothing.
        setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP && !upgrade.forceUpdate) dismiss()
                true
            } else {
                false
            }
        }
    }

    /**
     * Applies the shared rounded, gradient-on-focus look and adds a centred single-line label. For
     * the primary button it also stores the label and creates the hidden progress fill that
     * showProgress and onDownloadFinished later resize.
     */
    private fun styleButton(button: FocusOutlineFrame, text: String, isPrimary: Boolean) {
        button.cornerRadiusPx = 40f
        button.animateScale = 1.06f
        button.normalBgColor = 0xFFECECEC.toInt()
        button.normalBgEndColor = 0xFFECECEC.toInt()
        button.normalBorderColor = 0
        button.normalBorderWidth = 0f
        button.focusBgColor = 0xFF1875F0.toInt()
        button.focusBgEndColor = 0xFF38B6FF.toInt()
        button.focusBorderColor = 0x66FFFFFF
        button.focusBorderWidth = 2.5f
        button.isFocusable = true
        button.isFocusableInTouchMode = false
        button.isClickable = true
        // Blocking descendants keeps focus on the frame, so the label never takes it.
        button.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        val label = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
            setTextColor(0xFF222222.toInt())
            includeFontPadding = false
            typeface = Typeface.DEFAULT_BOLD
            paint.flags = paint.flags or Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG
            gravity = Gravity.CENTER
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            this.text = text
        }
        if (isPrimary) {
            upgradeBtnLabel = label
            button.clipContentToRadius = true
            // Uses the same blue gradient and 40 px radius as the focused button, so a full-width
            // fill matches the focused look.
            progressFillView = View(context).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(0xFF1875F0.toInt(), 0xFF38B6FF.toInt())
                ).apply { cornerRadius = 40f }
                visibility = View.GONE
            }
            // Added before the label, so the label is drawn on top of the fill. Its width starts
            // at 0.
            button.addView(progressFillView, FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        // The label colour follows focus (dark when unfocused, white when focused) except while
        // busy, when the grey or blue progress background needs white text.
        button.onFocusVisual = { focused ->
            if (busy) {
                label.setTextColor(Color.WHITE)
            } else {
                label.setTextColor(if (focused) Color.WHITE else 0xFF222222.toInt())
            }
        }
        // Blends the label colour from dark to white as the focus animation advances. For example,
        // a progress of 0.5 gives a mid grey.
        button.onFocusAnimationUpdate = { progress ->
            if (busy) {
                label.setTextColor(Color.WHITE)
            } else {
                label.setTextColor(
                    FocusOutlineFrame.FocusUtils.interpolateColor(
                        progress,
                        0xFF222222.toInt(),
                        Color.WHITE
                    )
                )
            }
        }
        button.addView(label, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
    }

    /**
     * Undoes showProgress. It clears busy, re-enables the button, puts back the original width and
     * focus colours, shows the message as the label and shows the later button again for optional
     * upgrades. It is used as the failure path after an install attempt.
     */
    internal fun restoreButton(text: String) {
        busy = false
        updateButton.isEnabled = true
        upgradeBtnLabel.text = text
        progressFillView.visibility = View.GONE
        // 恢复按钮固有宽度（340 强制升级，300 普通升级）
        val btnWidth = if (upgrade.forceUpdate) 340 else 300
        (updateButton.layoutParams as? LinearLayout.LayoutParams)?.let {
            it.width = btnWidth
            updateButton.layoutParams = it
        }
        // 恢复按钮原始样式
        updateButton.animateScale = 1.06f
        updateButton.normalBgColor = 0xFFECECEC.toInt()
        updateButton.normalBgEndColor = 0xFFECECEC.toInt()
        updateButton.focusBgColor = 0xFF1875F0.toInt()
        updateButton.focusBgEndColor = 0xFF38B6FF.toInt()
        updateButton.focusBorderColor = 0x66FFFFFF
        updateButton.focusBorderWidth = 2.5f
        upgradeBtnLabel.setTextColor(0xFF222222.toInt())
        updateButton.animateFocus(true, false)
        if (!upgrade.forceUpdate) {
            laterButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Turns the update button into a flat, disabled progress bar 600 wide with white text, and
     * hides the later button. fillFull true sets the fill to the full 600, while false starts it
     * at 0.
     */
    internal fun showProgress(text: String, fillFull: Boolean) {
        busy = true
        // 隐藏"稍后再说"按钮
        laterButton?.visibility = View.GONE
        // 按钮加宽占满宽度，防止文字被挤压
        val btnWidth = 600
        (updateButton.layoutParams as? LinearLayout.LayoutParams)?.let {
            it.width = btnWidth
            it.leftMargin = 0
            updateButton.layoutParams = it
        }
        // 切换为纯色按钮：不缩放、无渐变、无描边
        updateButton.animateScale = 1.0f
        val progressColor = 0xFFE5E7EB.toInt()
        updateButton.focusBgColor = progressColor
        updateButton.focusBgEndColor = progressColor
        updateButton.normalBgColor = progressColor
        updateButton.normalBgEndColor = progressColor
        updateButton.normalBorderColor = 0
        updateButton.normalBorderWidth = 0f
        updateButton.focusBorderColor = 0
        updateButton.focusBorderWidth = 0f
        updateButton.animateFocus(true, false)
        progressFillView.visibility = View.VISIBLE
        // Assigning the params back, rather than only mutating them, makes the view lay itself out
        // again with the new width.
        progressFillView.layoutParams = progressFillView.layoutParams.also {
            it.width = if (fillFull) btnWidth else 0
        }
        // A disabled view ignores clicks, so no second download or install can start until
        // restoreButton re-enables it.
        updateButton.isEnabled = false
        upgradeBtnLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
        upgradeBtnLabel.setTextColor(Color.WHITE)
        upgradeBtnLabel.text = text
    }

    /**
     * 下载结束后把按钮切换为“正在打开安装”状态，并交给 PackageHelper 安装 APK。
     */
    internal fun onDownloadFinished(localPath: String, success: Boolean) {
        // Fills the bar to the button's current width. If the button has not been laid out yet
        // (width 0), it falls back to 600, the width set by showProgress.
        if (success) {
            progressFillView.layoutParams = progressFillView.layoutParams.also {
                it.width = updateButton.width.takeIf { width -> width > 0 } ?: 600
            }
            upgradeBtnLabel.text = "正在打开安装…"
            ToastHelper.show(context, "下载完成，请在系统页确认安装")
        } else {
            // On this path the button is switched to a full progress bar first, then the same
            // install attempt follows.
            showProgress("正在打开安装…", true)
        }
        // Both branches end here. Only a failed install changes the UI again, calling
        // restoreButton with the returned message as the label. A successful install leaves the
        // button as it is.
        PackageHelper(context.applicationContext).installApk(localPath, 3, 0L) { installed, message ->
            mainHandler.post {
                if (!installed) {
                    restoreButton(message)
                }
            }
        }
    }

    /**
     * 方向键处理：上下滚动更新说明，左右在按钮间移动焦点；
     * 没有相邻按钮时吞掉左右键。
     */
    internal fun handleDpadKey(code: Int, event: KeyEvent, leftBtn: View?, rightBtn: View?): Boolean {
        // Only key-down is handled. Other actions return false, so they fall through to the view's
        // default handling.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        val hasPrev = leftBtn != null
        val hasNext = rightBtn != null
        // Up and down always scroll. Left or right counts as a scroll key only when there is no
        // neighbour on that side, but neither one is handled in the scroll block.
        val shouldScroll = when (code) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> true
            KeyEvent.KEYCODE_DPAD_LEFT -> !hasPrev
            KeyEvent.KEYCODE_DPAD_RIGHT -> !hasNext
            else -> false
        }
        if (shouldScroll) {
            when (code) {
                KeyEvent.KEYCODE_DPAD_UP -> { descriptionScroll?.smoothScrollBy(0, -80); return true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { descriptionScroll?.smoothScrollBy(0, 80); return true }
            }
        }
        // Left and right are always consumed. When the neighbour is null, the safe call does
        // nothing, which is how a missing neighbour swallows the key.
        when (code) {
            KeyEvent.KEYCODE_DPAD_LEFT -> { leftBtn?.requestFocus(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { rightBtn?.requestFocus(); return true }
        }
        return false
    }

}
/** 升级弹窗中承载更新说明的 ScrollView。 */
private class DescriptionScrollView(context: Context) : ScrollView(context) {
    /**
     * Consumes up and down itself, scrolling by the same 80 px step as handleDpadKey, instead of
     * passing them to the default ScrollView handling. All other keys go to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                smoothScrollBy(0, -80)
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                smoothScrollBy(0, 80)
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }
}
