/*
 * Builds a full-screen option picker: a wallpaper background, a title and key hint across the top,
 * and a three-column single-choice grid filled from the given option strings. The grid's adapter
 * and its click and key listeners are all bound to this same view seen as a PinLockScreen, so
 * selection and key input flow back through that screen. A posted action then receives the option
 * list.
 */
package com.sydavex.launcher.ui.tools

import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.TextView
import app.background.ChoiceListAdapter
import app.background.KeyNavigationListener
import app.background.OptionItemClickListener
import app.background.PostedAction
import app.background.ScreenAccessor
import app.platform.MediaCodecFilter
import app.ui.misc.WallpaperLoader
import com.sydavex.launcher.app.LauncherActivity

/**
 * 选项选择界面：标题 + 操作提示 + 网格选项列表。
 */
open class OptionScreen(
    activity: LauncherActivity,
    options: List<String>,
    val callback: OptionCallback
) : FrameLayout(activity) {

    val gridView: GridView = GridView(activity)

    init {
        // Reused as the grid's left and right padding, so the first column lines up with the
        // title's left margin of 96.
        val margin = 96
        WallpaperLoader.applyWallpaperToView(this, this)

        val title = TextView(context).apply {
            MediaCodecFilter.styleText(this, "密码锁", Color.WHITE, 0, 48f)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL; includeFontPadding = false
            setShadowLayer(4f, 0f, 2f, Color.argb(140, 0, 0, 0))
        }
        addView(title, LayoutParams(800, 74).apply { leftMargin = 96; topMargin = 48 })

        val hint = TextView(context).apply {
            MediaCodecFilter.styleText(this, "方向键选择 · 确认键进入 · 返回键回桌面", Color.rgb(184, 190, 204), 0, 26f)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL; includeFontPadding = false
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        addView(hint, LayoutParams(800, 60).apply { leftMargin = 1024; topMargin = 46 })

        gridView.numColumns = 3
        gridView.horizontalSpacing = 42; gridView.verticalSpacing = 32
        gridView.setPadding(margin, 18, margin, 64)

        // 各回调均以密码锁界面为接收者
        val screen = this as PinLockScreen
        val adapter = ChoiceListAdapter(activity, options, emptyList(),
            ScreenAccessor(0, screen))
        gridView.adapter = adapter
        gridView.choiceMode = GridView.CHOICE_MODE_SINGLE
        gridView.setOnItemClickListener(OptionItemClickListener(screen, adapter))
        gridView.setOnKeyListener(KeyNavigationListener(screen, 0, adapter))
        addView(gridView, LayoutParams(LayoutParams.MATCH_PARENT, 880).apply { topMargin = 142 })

        // Posting defers the action until the view's message queue runs it, after construction
        // finishes rather than partway through it.
        gridView.post(PostedAction(0, options, screen))
    }
    companion object { const val INITIAL_VALUE = 0 }
}
