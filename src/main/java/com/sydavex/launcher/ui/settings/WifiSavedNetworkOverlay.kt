/*
 * Builds a full-screen modal for one saved Wi‑Fi network: a centered panel with the SSID, a status
 * line and two buttons. The status text and the first button's label both depend on whether the
 * access point is connected. Both buttons come from createButton, which gives them a
 * focus-dependent background and runs the given action on click. The first button is given focus
 * after construction, so D-pad input lands on it.
 */
package com.sydavex.launcher.ui.settings

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.boot.ServiceProvider
import app.boost.overlay.FocusStyleListener
import app.cloudpush.FocusRequestTask
import app.filebrowser.ClickHandler
import app.filebrowser.LauncherActionRunner
import app.settings.OverlayCallbacks
import app.settings.SettingsNavigation
import app.settings.ThemeColors
import app.wifi.connection.WifiAccessPoint

/** 已保存 Wi‑Fi 的操作浮层：连接（或确认）与取消保存。 */
class WifiSavedNetworkOverlay(
    context: Context,
    private val accessPoint: WifiAccessPoint,
    val onForget: () -> Unit,
    val onConnect: () -> Any?,
    val onDismiss: () -> Unit,
) : FrameLayout(context) {

    fun dismissAction() = onDismiss()

    fun forgetAction() = onForget()

    /** 连接 for a saved network, 确定 (close) for the one already connected. */
    fun connectAction() {
        if (accessPoint.connected) onDismiss() else onConnect()
    }

    init {
        setBackgroundColor(ThemeColors.background)
        // Being clickable but not focusable lets the overlay consume touches meant for views
        // behind it without taking D-pad focus from the buttons.
        isClickable = true
        isFocusable = false

        val panel = android.widget.LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // The panel fill differs from the overlay background, so the card stands out in both
            // dark and light themes.
            val panelBg = if (ThemeColors.isDark) Color.rgb(24, 30, 44) else Color.rgb(245, 248, 252)
            background = ThemeColors.roundedBackground(16f, panelBg, 0, 0)
            setPadding(36, 38, 36, 38)
        }

        val title = TextView(context).apply {
            text = accessPoint.ssid
            setTextColor(ThemeColors.primaryTextColor())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 36f)
            gravity = Gravity.CENTER
            includeFontPadding = false
            // Long SSIDs wrap to at most two lines and then end with an ellipsis.
            maxLines = 2
            ellipsize = android.text.TextUtils.TruncateAt.END
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the title spans the panel width and is
        // as tall as its text.
        panel.addView(
            title,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = 4 },
        )

        // 仅在已连接时才读取当前 IP
        val ipProvider = ServiceProvider(context, 1)
        val state = accessPoint.statusText
        val connected = accessPoint.connected
        val saved = if (connected) "已连接" else "已保存"
        // The base word comes first, then statusText after a dot only when it is non-blank and
        // differs from that word, then an IP line only when connected. For example, a connected
        // point whose statusText equals the base word, and whose IP reads back blank or as a dash,
        // yields just the base word.
        val statusLabel = buildString {
            append(saved)
            if (state.isNotBlank() && state != saved) append(" · ").append(state)
            if (connected) {
                // Trimming first makes a whitespace-only result count as blank.
                val ip = ipProvider.invoke()?.toString().orEmpty().trim()
                if (ip.isNotBlank() && ip != "—") append("\nIP  ").append(ip)
            }
        }
        val statusView = TextView(context).apply {
            text = statusLabel
            setTextColor(ThemeColors.secondaryTextColor())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
            gravity = Gravity.CENTER
            includeFontPadding = false
        }
        panel.addView(
            statusView,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = 16 },
        )

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        // A connected network only needs acknowledging, so the first button reads 确定; otherwise it
        // offers 连接.
        val okLabel = if (connected) "确定" else "连接"
        val okButton = createButton(okLabel, OverlayCallbacks(this, 1))
        val forgetButton = createButton("取消保存", OverlayCallbacks(this, 2))
        // Two 220 px buttons plus the 40 px gap give a 480 px row, which fits in the 648 px left
        // inside the 720 px panel after 36 px side padding.
        row.addView(okButton, LinearLayout.LayoutParams(220, 80))
        row.addView(
            forgetButton,
            LinearLayout.LayoutParams(220, 80).apply { leftMargin = 40 },
        )
        panel.addView(
            row,
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = 40 },
        )
        // The panel is fixed at 720 px wide and centered, and its height follows its content.
        addView(panel, LayoutParams(720, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })
        // Focus is requested through post rather than directly, so it runs after construction
        // finishes and the panel is already in the hierarchy.
        post(FocusRequestTask(okButton, 1))
    }

    /**
     * Returns a focusable TextView that the caller adds to a layout; the click listener wraps the
     * given action.
     */
    fun createButton(label: String, action: () -> Any?): TextView =
        TextView(context).apply {
            text = label
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 32f)
            setTextColor(
                if (ThemeColors.isDark) Color.rgb(220, 230, 245) else Color.rgb(40, 55, 80),
            )
            // Order matters here: the focused entry must precede the empty state set, because the
            // empty set matches every state and would otherwise hide the gradient.
            background = StateListDrawable().apply {
                addState(
                    intArrayOf(android.R.attr.state_focused),
                    GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        intArrayOf(ThemeColors.gradientStart, ThemeColors.gradientEnd),
                    ).apply { cornerRadius = 12f },
                )
                addState(
                    intArrayOf(),
                    ThemeColors.roundedBackground(
                        12f,
                        if (ThemeColors.isDark) Color.argb(20, 255, 255, 255) else Color.argb(20, 0, 0, 0),
                        0,
                        0,
                    ),
                )
            }
            isFocusable = true
            // The button is also focusable in touch mode, so it can hold focus and show the
            // gradient during touch input.
            isFocusableInTouchMode = true
            onFocusChangeListener = FocusStyleListener(this, 4)
            setOnClickListener(ClickHandler({ action() }, 5))
        }
}
