/*
 * Restyles a view on focus change, with the style chosen by the mode given at construction. Mode 0
 * delegates to UsbPluggedDialog. Modes 1 and 2 both scale to 1.05 and raise elevation to 12. Mode
 * 3 scales to 1.04 and swaps between a gradient and a solid rounded background. Any other mode
 * only changes the text colour, using a theme-dependent unfocused colour. Unfocusing always
 * restores scale 1 and elevation 0.
 */
package app.boost.overlay

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import app.settings.ThemeColors
import app.ui.misc.setElevationCompat

class FocusStyleListener(
    private val target: TextView,
    private val mode: Int,
) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View?, focused: Boolean) {
        when (mode) {
            0 -> UsbPluggedDialog.applyFocusStyle(target, focused)
            1 -> {
                target.scaleX = if (focused) 1.05f else 1f
                target.scaleY = if (focused) 1.05f else 1f
                target.setElevationCompat(if (focused) 12f else 0f)
            }
            2 -> {
                target.scaleX = if (focused) 1.05f else 1f
                target.scaleY = if (focused) 1.05f else 1f
                target.setElevationCompat(if (focused) 12f else 0f)
            }
            3 -> {
                target.scaleX = if (focused) 1.04f else 1f
                target.scaleY = if (focused) 1.04f else 1f
                // A new background drawable is built on every focus change, in both directions,
                // both with a 16 px corner radius.
                target.background = if (focused) {
                    GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        intArrayOf(ThemeColors.gradientStart, ThemeColors.gradientEnd),
                    ).apply { cornerRadius = 16f }
                } else {
                    ThemeColors.roundedBackground(16f, Color.rgb(31, 111, 235), 0, 0)
                }
            }
            else -> target.setTextColor(
                if (focused) {
                    Color.WHITE
                } else if (ThemeColors.isDark) {
                    Color.rgb(220, 230, 245)
                } else {
                    Color.rgb(40, 55, 80)
                },
            )
        }
    }
}
