/*
 * A soft shadow straight below a text: [radius] blur, [dy] pixels down, in [color].
 */
package app.ui.misc

import android.widget.TextView

fun TextView.setTextShadow(radius: Float, dy: Float, color: Int) = setShadowLayer(radius, 0f, dy, color)
