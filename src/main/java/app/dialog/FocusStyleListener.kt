/*
 * Restyles a label whenever its focus changes, and mode chooses the treatment. Any mode other than
 * 0 or 1 falls to the last branch.
 */
package app.dialog

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import app.ui.misc.DialogStyles
import app.ui.misc.setElevationCompat

class FocusStyleListener(private val label: TextView, private val mode: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when (mode) {
            0 -> DialogStyles.styleItemText(label, hasFocus)
            1 -> {
                // A new drawable is built on every change, replacing whatever background the label
                // had.
                label.background = GradientDrawable().apply {
                    setColor(if (hasFocus) Color.rgb(31, 111, 235) else Color.rgb(30, 41, 59))
                    cornerRadius = 12.0f
                }
            }
            else -> {
                // While focused, the label grows by 5% and rises to elevation 12.
                label.scaleX = if (hasFocus) 1.05f else 1.0f
                label.scaleY = if (hasFocus) 1.05f else 1.0f
                setElevationCompat(label, if (hasFocus) 12.0f else 0.0f)
            }
        }
    }
}
