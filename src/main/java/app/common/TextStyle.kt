/*
 * Sets a TextView's text, colour, typeface style (Typeface.NORMAL, BOLD, ...) and size in pixels in
 * one call.
 */
package app.common

import android.graphics.Typeface
import android.util.TypedValue
import android.widget.TextView

fun applyTextStyle(view: TextView, text: String, color: Int, style: Int, sizePx: Float) {
    view.text = text
    view.setTextColor(color)
    view.setTypeface(Typeface.create(view.typeface, style), style)
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
}
