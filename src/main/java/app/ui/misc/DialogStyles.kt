/*
 * Colours and small view builders shared by the launcher's dark dialogs: the panel background,
 * the title row and the text style of focusable rows.
 */
package app.ui.misc

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView

object DialogStyles {
    val textColor: Int = Color.WHITE
    val secondaryTextColor: Int = Color.argb(178, 255, 255, 255)
    val mutedTextColor: Int = Color.argb(110, 255, 255, 255)
    val accentTextColor: Int = Color.parseColor("#1C76F6")
    /** Row fill for an entry that is already chosen, such as a group that holds the app. */
    val editColor: Int = Color.argb(70, 56, 182, 255)
    val cardColor: Int = Color.argb(25, 255, 255, 255)

    fun createPanelBackground(): GradientDrawable = GradientDrawable().apply {
        setColor(Color.rgb(24, 30, 44))
        cornerRadius = 24.0f
        setStroke(2, Color.argb(40, 255, 255, 255))
    }

    fun createTitleView(context: Context, title: String): TextView = TextView(context).apply {
        text = title
        setTextSize(0, 34.0f)
        setTextColor(textColor)
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        includeFontPadding = false
    }

    /** Focused rows take [focusedColor] in bold; chosen rows stay bright, others are dimmed. */
    fun styleItemText(view: TextView, focused: Boolean, selected: Boolean = false, focusedColor: Int = Color.WHITE) {
        view.setTextColor(if (focused) focusedColor else if (selected) textColor else secondaryTextColor)
        view.typeface = if (focused || selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
}
