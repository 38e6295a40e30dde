/*
 * 智能清理: a state machine over one action row (headerRow). From IDLE or FINISHED a click scans
 * (onScan → the boost preparation, then a 0–100 progress animation whose end calls finishScan);
 * from READY it cleans (onClean → the boost run, CleanCountAnimator counts the background apps
 * down through setCleanProgress, then the panel's finish task reports the freed memory). Rows show
 * the background apps, the cache and the memory; statusText and the progress bar follow the run.
 */
package com.sydavex.launcher.ui.settings

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import app.boost.BoostPreparation
import app.boost.BoostResult
import app.home.recommend.ClickRouter
import app.settings.ThemeColors
import app.tasks2.UiActionTask
import com.sydavex.launcher.R
import com.sydavex.launcher.ui.common.LucideIconView
import java.io.File

class SmartCleanPanel(
    context: Context,
    val onScan: (((BoostPreparation) -> Unit) -> Unit),
    val onClean: (((BoostResult) -> Unit) -> Unit),
    private val onCancel: () -> Unit,
    private val isCleanerReady: () -> Boolean
) : SettingsContentPanel(context, "智能清理", "释放内存与缓存") {

    enum class CleanState { IDLE, SCANNING, READY, CLEANING, FINISHED }

    var state = CleanState.IDLE
    val iconView = LucideIconView(context).apply {
        setImageResource(R.drawable.ic_smart_clean)
        setColorFilter(ThemeColors.accent)
    }
    /** Turns the icon while a scan or a clean runs. */
    val spinAnimator: ObjectAnimator = ObjectAnimator.ofFloat(iconView, View.ROTATION, 0f, 360f).apply {
        duration = 1200L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
    }
    val statusText = TextView(context).apply {
        setTextColor(ThemeColors.secondaryTextColor())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
        setPadding(24, 8, 24, 8)
    }
    val progressTrack = FrameLayout(context).apply {
        background = ThemeColors.roundedDrawable(6f, ThemeColors.dividerColor(), 0, 0)
    }
    val progressFill = View(context).apply {
        background = ThemeColors.roundedDrawable(6f, ThemeColors.accent, 0, 0)
    }
    val headerRow = SettingsRow(context)
    val backgroundAppsRow = SettingsRow(context)
    val cacheRow = SettingsRow(context)
    val memoryRow = SettingsRow(context)
    val rescanRow = SettingsRow(context)
    /** Cache found by the last scan, in MB. */
    var totalSize = 0
        private set
    /** Background apps that the last scan showed on its row. */
    var scannedApps = 0
        private set
    /** Memory released by the last clean, in MB. */
    var freedMb = 0L

    init {
        val top = FrameLayout(context)
        top.addView(iconView, FrameLayout.LayoutParams(72, 72).apply { leftMargin = 24; topMargin = 8 })
        top.addView(statusText, FrameLayout.LayoutParams(-1, -2).apply { leftMargin = 112; topMargin = 24 })
        addRow(top)
        progressTrack.addView(progressFill, FrameLayout.LayoutParams(16, -1))
        addRow(progressTrack.apply { layoutParams = android.widget.LinearLayout.LayoutParams(-1, 12).apply { setMargins(24, 8, 24, 16) } })
        headerRow.setTitle("开始扫描")
        headerRow.setChevron(true)
        headerRow.setOnClickListener(ClickRouter(15, this))
        addRow(headerRow)
        addSectionHeader("扫描结果")
        backgroundAppsRow.setTitle("后台应用")
        cacheRow.setTitle("缓存垃圾")
        memoryRow.setTitle("运行内存")
        listOf(backgroundAppsRow, cacheRow, memoryRow).forEach {
            it.setValue("等待扫描", true)
            addRow(it)
        }
        rescanRow.setTitle("重新扫描")
        rescanRow.setValue("完成清理后可用")
        rescanRow.isEnabled = false
        rescanRow.setOnClickListener(ClickRouter(15, this))
        addRow(rescanRow)
        statusText.text = if (isCleanerReady()) "点击「开始扫描」检测可清理的内容" else "清理服务准备中，请稍候…"
    }

    /** The background apps that the scan showed and the available memory in MB. */
    fun currentStats(): Pair<Int, Long> {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memory = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        return Pair(scannedApps, memory.availMem / (1024L * 1024L))
    }

    /** Shows the remaining background app count while the clean runs. */
    fun setCleanProgress(count: Int) {
        backgroundAppsRow.setValue("剩余 $count 个", true)
        statusText.text = "正在结束后台应用… 剩余 $count 个"
    }

    /** Moves the progress bar to percent (0–100). */
    fun setProgress(percent: Int) {
        progressTrack.post(UiActionTask(percent, 4, this))
    }

    override fun onDetachedFromWindow() {
        spinAnimator.cancel()
        onCancel()
        super.onDetachedFromWindow()
    }

    companion object {
        private fun dirSize(file: File?): Long =
            if (file == null || !file.exists()) 0L
            else if (file.isFile) file.length()
            else file.listFiles()?.sumOf { dirSize(it) } ?: 0L

        /** Ends a scan: the measured results are shown and the action row offers the clean. */
        @JvmStatic
        fun finishScan(panel: SmartCleanPanel) {
            panel.spinAnimator.cancel()
            panel.iconView.rotation = 0f
            panel.scannedApps = Regex("\\d+").find(panel.backgroundAppsRow.valueView.text)?.value?.toInt() ?: 0
            val (apps, availableMb) = panel.currentStats()
            val ctx = panel.context
            panel.totalSize = ((dirSize(ctx.cacheDir) + dirSize(ctx.externalCacheDir)) / (1024L * 1024L)).toInt()
            panel.backgroundAppsRow.setValue("发现 $apps 个后台应用", true)
            panel.cacheRow.setValue("约 ${panel.totalSize}MB", true)
            panel.memoryRow.setValue("可用 ${availableMb}MB", true)
            panel.statusText.text = "扫描完成，点击「一键清理」释放内存"
            panel.headerRow.setTitle("一键清理")
            panel.state = CleanState.READY
            panel.setProgress(100)
        }
    }
}
