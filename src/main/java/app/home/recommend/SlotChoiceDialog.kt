/*
 * Shows a transparent full-screen dialog with a small panel of choice buttons laid over an anchor
 * tile. onCreate builds a 1920 by 1080 backdrop inside a TvScreenScaler and adds the replace
 * button. When showRestore is set, it also adds a restore button. It then posts PanelPositionTask
 * to place the panel. Each button marks dismissedByAction, dismisses the dialog and runs its
 * callback. Every other way of closing ends in onCancel through the dismiss listener.
 */
package app.home.recommend

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.sydavex.launcher.ui.TvScreenScaler
import app.ui.misc.ScreensaverDialog

internal class SlotChoiceDialog(activity: Activity, val anchor: View, slotKey: String, val showRestore: Boolean, defaultLabel: String, val onReplace: () -> Unit, val onRestore: () -> Unit, val onCancel: () -> Unit) : ScreensaverDialog(activity, 2131820933) {
    val location: IntArray = IntArray(2)
    private val hostActivity: Activity = activity
    /**
     * The buttons set this flag before dismiss(), so the dismiss listener can tell a chosen action
     * from a plain close.
     */
    var dismissedByAction: Boolean = false
    lateinit var panel: LinearLayout
    lateinit var btnReplace: TextView

    /**
     * The focused state is added before the empty state set, because an empty set matches every
     * state and the first match wins. Focused buttons get a blue gradient and white text; the
     * others get a faint white fill and light text.
     */
    fun createChoiceButton(text: String, onClick: () -> Unit) : TextView = TextView(context).apply {
        this.text = text
        setTextSize(0, 26.0f)
        typeface = Typeface.DEFAULT_BOLD
        gravity = 17
        isFocusable = true
        isFocusableInTouchMode = true
        setSingleLine(true)
        setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
                intArrayOf(Color.WHITE, Color.rgb(224, 231, 255)),
            )
        )
        background = StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_focused),
                GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(Color.rgb(59, 130, 246), Color.rgb(29, 78, 216)),
                ).apply {
                    cornerRadius = 32.0f
                },
            )
            addState(
                intArrayOf(),
                GradientDrawable().apply {
                    setColor(Color.argb(36, 255, 255, 255))
                    cornerRadius = 32.0f
                    setStroke(0, 0)
                },
            )
        }
        setOnClickListener {
            onClick()
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        requestWindowFeature(1)
        window?.let { dialogWindow ->
            dialogWindow.setBackgroundDrawable(ColorDrawable(0))
            dialogWindow.setWindowAnimations(0)
            dialogWindow.clearFlags(2)
            dialogWindow.addFlags(256)
            dialogWindow.addFlags(512)
            dialogWindow.attributes = dialogWindow.attributes.apply {
                dimAmount = 0.0f
                windowAnimations = 0
            }
            dialogWindow.decorView.systemUiVisibility = (5894)
        }
        val backdrop = FrameLayout(context).apply {
            setBackgroundColor(0)
            clipChildren = false
            clipToPadding = false
            isClickable = true
            // A tap outside the panel dismisses the dialog with dismissedByAction still false,
            // which leads to onCancel.
            setOnClickListener { dismiss() }
        }
        panel = LinearLayout(context).apply {
            orientation = 1
            gravity = 17
            clipChildren = false
            clipToPadding = false
            isClickable = true
            visibility = View.INVISIBLE
            background = GradientDrawable().apply {
                setColor(Color.argb(130, 12, 18, 31))
                cornerRadius = 20.0f
            }
        }
        // The flag is set before dismiss(), so the dismiss listener skips onCancel. The callback
        // runs after the dialog has started closing.
        btnReplace = createChoiceButton("替换应用") {
            dismissedByAction = true
            dismiss()
            onReplace()
        }.also { button ->
            panel.addView(button, LinearLayout.LayoutParams(224, 64))
        }

        if (showRestore) {
            panel.addView(
                createChoiceButton("恢复默认") {
                    dismissedByAction = true
                    dismiss()
                    onRestore()
                },
                LinearLayout.LayoutParams(224, 64).apply {
                    topMargin = 22
                },
            )
        }

        backdrop.addView(panel)
        val scaledRoot = TvScreenScaler(context).apply {
            clipChildren = false
            clipToPadding = false
            // The backdrop is sized in design pixels for the scaler, the same space that
            // PanelPositionTask maps the anchor into.
            addView(backdrop, ViewGroup.LayoutParams(1920, 1080))
        }
        setContentView(scaledRoot)
        // Back on key up is consumed, handed to the activity's onBackPressed, and closes the
        // dialog, which leads to onCancel. Key down and all other keys fall through.
        setOnKeyListener { _, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_UP) {
                false
            } else {
                hostActivity.onBackPressed()
                dismiss()
                true
            }
        }

        setOnDismissListener {
            if (!dismissedByAction) {
                onCancel()
            }
        }

        // Placement is deferred with post because sizes read during onCreate are not yet measured.
        // PanelPositionTask still falls back to display metrics and default sizes while they are
        // 0.
        backdrop.post(PanelPositionTask(this, 0))
    }
}
