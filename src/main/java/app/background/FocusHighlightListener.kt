/*
 * Gives a LinearLayout a visual cue when focus changes, always styling the layout field. Mode 0
 * scales and raises it; any other mode replaces its rounded background with one whose stroke shows
 * focus.
 */
package app.background

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import app.ui.misc.setElevationCompat

/**
 * 焦点变化监听器。
 *
 * - mode=0：获得焦点时放大并加阴影，失去焦点时还原。
 * - 其他模式：按焦点状态切换圆角背景的描边样式。
 *
 * @param layout 焦点变化的 LinearLayout
 * @param mode 焦点变化模式
 */
class FocusHighlightListener(
    private val layout: LinearLayout,
    private val mode: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        when (mode) {
            0 -> {
                // Both axes grow by 5 percent on focus, so a layout 200 px wide draws at 210 px,
                // and elevation goes from 0 to 10. Losing focus restores 1.0 and 0.
                layout.scaleX = if (hasFocus) 1.05f else 1.0f
                layout.scaleY = if (hasFocus) 1.05f else 1.0f
                layout.setElevationCompat(if (hasFocus) 10.0f else 0.0f)
            }

            else -> {
                // A new drawable is built on every change. The fill color and the 16 px corner
                // radius are the same in both states, so only the stroke width, 2 versus 1, and
                // the stroke color mark focus.
                val gradientDrawable = GradientDrawable()
                if (hasFocus) {
                    gradientDrawable.setColor(Color.rgb(20, 27, 44))
                    gradientDrawable.cornerRadius = 16f
                    gradientDrawable.setStroke(2, Color.rgb(56, 189, 248))
                    layout.background = gradientDrawable
                } else {
                    gradientDrawable.setColor(Color.rgb(20, 27, 44))
                    gradientDrawable.cornerRadius = 16f
                    gradientDrawable.setStroke(1, Color.rgb(42, 56, 80))
                    layout.background = gradientDrawable
                }
            }
        }
    }
}
