/*
 * Engineering mode, opened by seven quick OK presses on the channel row of the device info panel.
 * It shows the app and device details and the install channel, lets the channel be changed
 * (apply, apply and restart the desktop, restore the default), and lists the last keys pressed so
 * a remote can be tested. Back within 800 ms of opening is ignored.
 */
package com.sydavex.launcher.ui.developer

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.background.HighlightFocusListener
import app.channel.ChannelManager
import app.dialog.UiActionRunner
import app.ui.developer.BackdoorActions
import app.ui.developer.BackdoorResetActions

/**
 * Fields with public getters and private setters are filled in here and read from outside. Every
 * action object receives the activity itself.
 */
class BackdoorActivity : Activity() {
    var startTime = 0L
        private set
    lateinit var subChannelEditText: EditText
        private set
    lateinit var keyHistoryContainer: LinearLayout
        private set
    /** Names of the last keys pressed, newest first. */
    val keyHistory = ArrayList<String>()
    /** The control that gets focus when the screen opens. */
    var activeCard: View? = null
        private set
    private lateinit var channelInfo: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uptime is used rather than wall-clock time, so a clock change cannot move the recorded
        // open time.
        startTime = SystemClock.uptimeMillis()
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(80, 48, 80, 48)
        }
        column.addView(text("工程模式", 40f, Color.WHITE))
        channelInfo = text("", 24f, Color.rgb(203, 213, 225))
        column.addView(channelInfo, rowParams(16))

        // Per its hint, leaving this field empty stands for the default channel.
        subChannelEditText = EditText(this).apply {
            hint = "输入新渠道号（留空为默认渠道）"
            setSingleLine(true)
            setTextColor(Color.rgb(24, 36, 54))
            setHintTextColor(Color.rgb(148, 163, 184))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
            setPadding(20, 12, 20, 12)
            background = createInputBackground(false)
        }
        // createInputBackground is public and static, so the focused and unfocused borders can be
        // built outside this class.
        subChannelEditText.onFocusChangeListener = HighlightFocusListener(2, this, subChannelEditText)
        column.addView(subChannelEditText, rowParams(24))

        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // The first button is kept in a variable because it becomes activeCard below. The other
        // three are not referenced again.
        val apply = button("应用渠道", BackdoorResetActions(this, 0))
        buttons.addView(apply)
        buttons.addView(button("应用并重启桌面", BackdoorActions(this, 1)))
        buttons.addView(button("恢复默认渠道", BackdoorActions(this, 0)))
        buttons.addView(button("退出", BackdoorActions(this, 2)))
        column.addView(buttons, rowParams(16))

        column.addView(text("按键测试（最近按下的按键）", 26f, Color.WHITE), rowParams(32))
        keyHistoryContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(keyHistoryContainer, rowParams(8))
        val clear = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        clear.addView(button("清空记录", BackdoorResetActions(this, 1)))
        column.addView(clear, rowParams(8))

        // The column sits inside a ScrollView, so rows below the screen's height can still be
        // reached.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.rgb(15, 23, 42))
            addView(column)
        })
        refreshChannelInfo()
        // activeCard is set before the post, so the posted runnable finds it when it runs later on
        // the main thread.
        activeCard = apply
        window.decorView.post(UiActionRunner(5, this))
    }

    fun refreshChannelInfo() {
        // The version falls back to — when the package lookup throws or versionName is null.
        val version = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "—"
        channelInfo.text = "当前渠道：${ChannelManager.getChannel(this)}    默认渠道：${ChannelManager.getDefaultChannel(this)}\n" +
            "版本：$version    包名：$packageName\n" +
            "型号：${Build.MODEL}    品牌：${Build.BRAND}    Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
    }

    /** Every key-down is listed (at most 12 entries) before it is handled. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // With repeatCount 0, a held key is listed once rather than once per auto-repeat. Key-ups
        // are not listed.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            // Entries read like KEYCODE_DPAD_UP (19): the symbolic name, then the raw code.
            keyHistory.add(0, "${KeyEvent.keyCodeToString(event.keyCode)} (${event.keyCode})")
            while (keyHistory.size > 12) keyHistory.removeAt(keyHistory.size - 1)
            // The container is rebuilt from the whole list on each key, so it mirrors keyHistory
            // in order.
            keyHistoryContainer.removeAllViews()
            keyHistory.forEach { keyHistoryContainer.addView(text(it, 22f, Color.rgb(148, 163, 184))) }
        }
        // Keys always go on to normal dispatch, so recording never swallows navigation or clicks.
        return super.dispatchKeyEvent(event)
    }

    override fun onBackPressed() {
        // Back runs the same action kind as the Exit button.
        BackdoorActions(this, 2).invoke()
    }

    private fun text(value: String, sizePx: Float, color: Int) = TextView(this).apply {
        text = value
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
    }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full-width rows of natural height.
     */
    private fun rowParams(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = top }

    private fun button(label: String, action: () -> Unit) = TextView(this).apply {
        text = label
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
        setPadding(28, 14, 28, 14)
        isFocusable = true
        isClickable = true
        // StateListDrawable uses the first state set that matches, so the focused entry must come
        // before the empty catch-all.
        background = android.graphics.drawable.StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), roundRect(Color.rgb(31, 111, 235)))
            addState(intArrayOf(), roundRect(Color.rgb(30, 41, 59)))
        }
        // The view is focusable and clickable, so both the D-pad centre key and touch reach the
        // action through this click listener.
        setOnClickListener { action() }
        layoutParams = LinearLayout.LayoutParams(-2, -2).apply { rightMargin = 16 }
    }

    private fun roundRect(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = 12f
    }

    companion object {
        /** Input field background: a blue 3 px border while focused, grey 2 px otherwise. */
        @JvmStatic
        fun createInputBackground(focused: Boolean) = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 12f
            setStroke(if (focused) 3 else 2, if (focused) Color.rgb(31, 111, 235) else Color.rgb(148, 163, 184))
        }
    }
}
