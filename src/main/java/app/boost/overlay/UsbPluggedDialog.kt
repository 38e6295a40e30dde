/*
 * Shows a full-screen dimmed prompt when a USB drive is detected, and builds all of its views in
 * code during onCreate. A centered panel holds a title, a message that names deviceName when it is
 * not blank, and a row with an open button and a cancel button. Open dismisses the dialog and then
 * runs openAction, while cancel only dismisses. Focus starts on the open button, D-pad left and
 * right move between the two buttons, and applyFocusStyle restyles a button each time its focus
 * changes.
 */
package app.boost.overlay

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.misc.DialogStyles
import app.ui.misc.ScreensaverDialog
import app.ui.misc.setElevationCompat
import app.ui.misc.setTranslationZCompat
import com.sydavex.launcher.ui.TvScreenScaler

/**
 * 检测到 U 盘插入后弹出的提示。
 * 点击「打开」关闭提示并执行打开操作，
 * 点击「取消」则仅关闭提示。
 */
class UsbPluggedDialog(
    activity: Activity,
    private val deviceName: String,
    private val openAction: () -> Unit
) : ScreensaverDialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must run before the setContentView call further down, or the
        // platform throws, so it stays at the top of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.apply {
            // The window background is transparent, so only the panel's rounded background shows,
            // and FLAG_DIM_BEHIND with dimAmount 0.65 darkens everything behind the dialog.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val params = attributes
            params.dimAmount = 0.65f
            // Assigning attributes back to the window makes it apply the changed dimAmount.
            attributes = params
        }

        val rootContainer = FrameLayout(context).apply {
            isClickable = true
            // Clipping is turned off down the hierarchy so a focused button, scaled to 1.04x and
            // raised by translationZ, can draw outside its parents' bounds.
            clipChildren = false
            clipToPadding = false
            setOnClickListener {
                dismiss()
            }
        }

        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            clipChildren = false
            clipToPadding = false
            background = DialogStyles.createPanelBackground().apply {
                // A zero-width stroke means the shared panel background draws no border here.
                setStroke(0, 0)
            }
            setElevationCompat(24f)
            // Padding is in raw pixels, 56 left and right and 42 top and bottom, so the 680 px
            // panel leaves 568 px of width for content.
            setPadding(56, 42, 56, 42)
            // Because the panel is clickable, it takes the taps that land on its own area, and
            // only taps outside it reach rootContainer's listener.
            isClickable = true
        }

        val titleView = TextView(context).apply {
            text = "检测到U盘已插入"
            setTextColor(DialogStyles.textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 36f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            includeFontPadding = false
        }
        panel.addView(
            titleView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 6
            }
        )

        val messageView = TextView(context).apply {
            // A blank deviceName, empty or whitespace only, falls back to the generic ready text
            // instead of showing an empty name.
            text = if (deviceName.isNotBlank()) {
                "设备已就绪：$deviceName"
            } else {
                "设备已就绪，可随时浏览音视频与文件"
            }
            setTextColor(DialogStyles.secondaryTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
            gravity = Gravity.CENTER
            includeFontPadding = false
        }
        panel.addView(
            messageView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 20
            }
        )

        val buttons = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            clipChildren = false
            clipToPadding = false
        }

        // Open dismisses first and then calls openAction, so the action runs after the dialog has
        // started to close.
        val openButton = createButton("打开") {
            dismiss()
            openAction()
        }
        val cancelButton = createButton("取消") {
            dismiss()
        }
        // 左右方向键在两个按钮之间切换焦点
        openButton.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                cancelButton.requestFocus()
                true
            } else {
                // Every other key returns false, including key-up events and right on the cancel
                // button, so Enter or center handling and default focus search stay with the
                // framework.
                false
            }
        }
        cancelButton.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                openButton.requestFocus()
                true
            } else {
                false
            }
        }

        // Each button is 220×76 px and only the open button has a 32 px right margin, so the row
        // is 220 + 32 + 220 = 472 px wide, which fits inside the 568 px content width.
        val buttonParams = LinearLayout.LayoutParams(220, 76).apply {
            rightMargin = 32
        }
        buttons.addView(openButton, buttonParams)
        buttons.addView(cancelButton, LinearLayout.LayoutParams(220, 76))

        val buttonsParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = 48
            bottomMargin = 8
        }
        panel.addView(buttons, buttonsParams)

        rootContainer.addView(
            panel,
            FrameLayout.LayoutParams(680, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        )

        // Every size above is a fixed pixel value; the root goes through
        // TvScreenScaler.setContentViewScaled and the view it returns becomes the content.
        setContentView(TvScreenScaler.ScaleMath.createScaler(context, rootContainer))

        // setLayout runs after setContentView so the window spans the whole screen; this lets the
        // dim cover the screen and lets Gravity.CENTER place the panel in the middle.
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Posting waits until the hierarchy is attached and laid out, so the open button really
        // starts focused.
        openButton.post { openButton.requestFocus() }
    }

    /**
     * Builds a focusable text button that runs action on click and restyles itself through
     * applyFocusStyle on every focus change. The first call, applyFocusStyle(this, false), gives
     * the button its unfocused look before it ever gains or loses focus.
     */
    private fun createButton(text: String, action: () -> Unit): TextView {
        return TextView(context).apply {
            this.text = text
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
            isFocusable = true
            // The button stays focusable in touch mode as well, so requestFocus still works when
            // the device is in touch mode.
            isFocusableInTouchMode = true
            includeFontPadding = false
            setOnClickListener { action() }
            onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                applyFocusStyle(v as TextView, hasFocus)
            }
            applyFocusStyle(this, false)
        }
    }

    companion object {
        /**
         * Switches a button between two looks. Focused means scaled to 1.04, so a 220 px button
         * draws about 229 px wide, raised by translationZ 8, bold, with dark text on the accent
         * color. Unfocused means normal size, flat, regular weight, with secondary text on a dark
         * fill. Each call builds a new GradientDrawable, so the two states never share one mutable
         * background.
         */
        fun applyFocusStyle(view: TextView, focused: Boolean) {
            val scale = if (focused) 1.04f else 1.0f
            view.scaleX = scale
            view.scaleY = scale
            view.setTranslationZCompat(if (focused) 8f else 0f)
            view.typeface = if (focused) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            view.setTextColor(
                if (focused) Color.rgb(18, 22, 34)
                else DialogStyles.secondaryTextColor
            )
            val bg = GradientDrawable().apply {
                cornerRadius = 18f
                if (focused) {
                    setColor(DialogStyles.accentTextColor)
                } else {
                    setColor(Color.rgb(38, 48, 68))
                    setStroke(0, 0)
                }
            }
            view.background = bg
        }
    }
}
