/*
 * Builds a settings panel with three groups (screensaver start delay, slideshow interval and theme
 * source) and keeps their checkmarks in step with DesktopConfigStore. Each time or interval row
 * writes its value to the store and then calls refreshChecked. refreshChecked re-reads every
 * setting and re-marks all rows, so the store alone decides which rows are checked. The two theme
 * rows only invoke their references and write nothing to the store here.
 */
package com.sydavex.launcher.ui.settings

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import app.home.recommend.ClickRouter
import app.launcher.DesktopConfigStore
import app.numeric.trimScreensaverCache
import app.screensaver.ScreensaverManager

/**
 * 屏保选项：
 * - time: 屏保启动时间（1/5/10/30 分钟或关闭）
 * - type: 默认精选 / 自定义
 * - interval: 轮播图切换间隔（使用 idleTimeoutOptions）
 */
@SuppressLint("ViewConstructor")
class ScreensaverPanel(
    context: Context,
    val preferences: DesktopConfigStore,
    val curatedSource: ScreensaverChangedReference,
    val themeSource: OpenScreensaverSettingsReference
) : SettingsContentPanel(context, "屏保设置", "启动、轮播与主题") {

    /**
     * Every row in insertion order. refreshChecked treats the first SCREENSAVER_DELAYS.size
     * entries as the time rows, so no other row may be added before them.
     */
    val allRows = mutableListOf<SettingsRow>()
    private val curatedRow: SettingsRow
    val themeRow: SettingsRow
    private val frequencyRows = mutableListOf<SettingsRow>()

    /**
     * Last child view that took focus, recorded by requestChildFocus and used to restore focus at
     * the end of init. Null focus changes are ignored, so the last real one is kept.
     */
    var focusedView: View? = null

    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)
        if (focused != null) focusedView = focused
    }

    init {
        // Empties the column and both lists together, so the shown rows and the index-based lists
        // always match.
        contentColumn.removeAllViews()
        allRows.clear()
        frequencyRows.clear()

        addSectionHeader("屏保启动时间")
        val currentTime = preferences.getScreensaverMinutes()
        // A stored value of 10 checks the third row. The -1 entry gets the off label because any
        // value at or below zero does.
        SCREENSAVER_DELAYS.forEach { minutes ->
            val label = if (minutes <= 0) "关闭屏保" else "${minutes}分钟"
            val checked = currentTime == minutes
            val row = SettingsRow(context)
            row.setTitle(label)
            row.setChecked(checked)
            row.setOnClickListener { onTimeSelected(minutes) }
            allRows.add(row)
            addRow(row)
        }

        addSectionHeader("轮播切换间隔")
        val currentSec = preferences.getScreensaverSlideInterval()
        ScreensaverManager.idleTimeoutOptions.forEach { sec ->
            val checked = currentSec == sec
            val row = SettingsRow(context)
            row.setTitle("${sec}秒")
            row.setChecked(checked)
            row.setOnClickListener { onFrequencySelected(sec) }
            frequencyRows.add(row)
            allRows.add(row)
            addRow(row)
        }

        addSectionHeader("屏保主题")
        curatedRow = SettingsRow(context).apply {
            setTitle("精选屏保")
            setOnClickListener(ClickRouter(14, this@ScreensaverPanel))
        }
        allRows.add(curatedRow)
        addRow(curatedRow)

        themeRow = SettingsRow(context).apply {
            setTitle("自定义上传")
            setOnClickListener { themeSource() }
        }
        allRows.add(themeRow)
        addRow(themeRow)

        refreshChecked()

        if (hasFocus()) {
            // Restore focus right away if laid out, otherwise after the next layout pass
            val restoreFocus = {
                (focusedView ?: allRows.firstOrNull())?.requestFocus()
            }
            if (isLaidOut) restoreFocus() else post { restoreFocus() }
        }
    }

    fun refreshChecked() {
        val currentTime = preferences.getScreensaverMinutes()
        SCREENSAVER_DELAYS.forEachIndexed { index, minutes ->
            allRows.getOrNull(index)?.setChecked(currentTime == minutes)
        }
        // If custom is stored but trimScreensaverCache returns an empty result, the type is
        // rewritten to curated so the store agrees with the checkmarks, and the curated row is
        // shown checked.
        val empty = trimScreensaverCache(context).isEmpty()
        val useCustom = !empty && preferences.getScreensaverType() == "custom"
        if (empty && preferences.getScreensaverType() == "custom") {
            preferences.setScreensaverType("curated")
        }
        // Exactly one theme row is checked. When the custom row is unchecked, it gets a chevron.
        curatedRow.setChecked(!useCustom)
        if (useCustom) {
            themeRow.setChecked(true)
        } else {
            themeRow.setChecked(false)
            themeRow.setChevron(true)
        }

        // Interval rows are matched by index, so frequencyRows must keep the order of
        // idleTimeoutOptions.
        val currentSec = preferences.getScreensaverSlideInterval()
        ScreensaverManager.idleTimeoutOptions.forEachIndexed { index, sec ->
            frequencyRows.getOrNull(index)?.setChecked(currentSec == sec)
        }
    }

    private fun onTimeSelected(minutes: Int) {
        preferences.setScreensaverMinutes(minutes)
        refreshChecked()
    }

    private fun onFrequencySelected(seconds: Int) {
        preferences.setScreensaverSlideInterval(seconds)
        refreshChecked()
    }

    companion object {
        /**
         * This order fixes both the row order and the index mapping in refreshChecked. The -1
         * entry is shown as the off option.
         */
        val SCREENSAVER_DELAYS = listOf(1, 5, 10, 30, -1)
    }
}
