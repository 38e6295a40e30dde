/*
 * Shows a small rounded status banner for push transfers. A transfer runs startTransfer, then
 * updateProgress for each percentage, then showReceived; showMessage and the companion
 * showLongMessage show plain text with the icon and bar hidden. Each of showReceived, showMessage
 * and showLongMessage cancels any pending hideRunnable and reposts it after 2, 3 or 4 seconds,
 * while startTransfer only cancels it so the banner stays up during the transfer. All methods
 * touch views directly, so they belong on the main thread.
 */
package com.sydavex.launcher.ui.tools.filemanager.push

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.sydavex.launcher.R
import app.background.BackgroundTask
import app.cloudpush.FileUtils
import app.platform.MediaCodecFilter
import app.ui.misc.setElevationCompat
import com.sydavex.launcher.ui.common.LucideIconView
import java.io.File

class RemotePushProgressBanner(context: Context) : LinearLayout(context) {
    val mainHandler = Handler(Looper.getMainLooper())
    val iconView = LucideIconView(context).apply {
        setImageResource(R.drawable.ic_tv)
        visibility = GONE
    }
    val statusText = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        includeFontPadding = false
    }
    /**
     * Progress runs 0..100; the background and progress layer ids let ProgressBar find the
     * ClipDrawable layer and clip it by level, so the blue fill grows from the start edge over the
     * dark track.
     */
    val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100
        progress = 0
        visibility = GONE
        progressDrawable = LayerDrawable(
            arrayOf<Drawable>(
                GradientDrawable().apply {
                    setColor(Color.rgb(38, 48, 68))
                    cornerRadius = 4f
                },
                ClipDrawable(
                    GradientDrawable().apply {
                        setColor(Color.rgb(56, 182, 255))
                        cornerRadius = 4f
                    },
                    Gravity.START,
                    ClipDrawable.HORIZONTAL
                )
            )
        ).apply {
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }
    }
    /**
     * Posted through mainHandler after each finished message and removed before each new one is
     * posted, so at most one delayed run is pending.
     */
    val hideRunnable = BackgroundTask(8, this)
    /**
     * Written by startTransfer and read by startTransfer and updateProgress to choose between the
     * app and file wording of the progress text.
     */
    var apkTransfer = false

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        visibility = GONE
        background = GradientDrawable().apply {
            setColor(Color.rgb(22, 26, 36))
            cornerRadius = 18f
        }
        // Padding here, like the icon size and text size, is in raw pixels, not dp.
        setPadding(32, 16, 32, 16)
        setElevationCompat(16f)

        addView(
            MediaCodecFilter.createLinearLayout(context, LinearLayout.HORIZONTAL, Gravity.CENTER).also { row ->
                row.addView(iconView, LayoutParams(28, 28).apply { rightMargin = 12 })
                row.addView(statusText, LayoutParams(-2, -2))
            },
            LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL }
        )
        addView(progressBar, LayoutParams(-1, 6).apply { topMargin = 12 })
    }

    fun showReceived(file: File?) {
        // The name counts as an app when, after FileUtils.stripApkVersion, it ends in .apk in any
        // letter case.
        val isApk = FileUtils.stripApkVersion(file?.name.orEmpty()).lowercase().endsWith(".apk")
        mainHandler.removeCallbacks(hideRunnable)
        visibility = VISIBLE
        iconView.visibility = VISIBLE
        progressBar.visibility = VISIBLE
        // The bar is forced to 100 so a finished transfer shows full even if the last
        // updateProgress value was lower.
        progressBar.progress = 100
        statusText.text = "已接收" + (if (isApk) "应用" else "文件")
        mainHandler.postDelayed(hideRunnable, 2000L)
    }

    fun showMessage(message: String) {
        visibility = VISIBLE
        iconView.visibility = GONE
        progressBar.visibility = GONE
        statusText.text = message
        mainHandler.removeCallbacks(hideRunnable)
        mainHandler.postDelayed(hideRunnable, 3000L)
    }

    fun startTransfer(fileName: String?) {
        // A null name becomes empty and so never counts as an app.
        apkTransfer = FileUtils.stripApkVersion(fileName.orEmpty()).lowercase().endsWith(".apk")
        mainHandler.removeCallbacks(hideRunnable)
        visibility = VISIBLE
        iconView.visibility = GONE
        progressBar.visibility = VISIBLE
        progressBar.progress = 0
        statusText.text = "${if (apkTransfer) "正在传输应用" else "正在传输文件"}：0%"
    }

    /**
     * Unlike the other show methods, this leaves any pending hideRunnable alone, so a transfer
     * should begin with startTransfer, which cancels it; for example, 45 sets the bar to 45 and
     * ends the text in 45%.
     */
    fun updateProgress(progressPercent: Int) {
        visibility = VISIBLE
        iconView.visibility = GONE
        progressBar.visibility = VISIBLE
        progressBar.progress = progressPercent
        statusText.text = "${if (apkTransfer) "正在传输应用" else "正在传输文件"}：${progressPercent}%"
    }

    companion object {
        const val DEFAULT_STATE = 0

        @JvmStatic
        fun show(banner: RemotePushProgressBanner, message: String) {
            banner.iconView.visibility = View.GONE
            banner.progressBar.visibility = View.GONE
            banner.statusText.text = message
            banner.visibility = View.VISIBLE
            banner.mainHandler.removeCallbacks(banner.hideRunnable)
            banner.mainHandler.postDelayed(banner.hideRunnable, 4000L)
        }
    }
}
