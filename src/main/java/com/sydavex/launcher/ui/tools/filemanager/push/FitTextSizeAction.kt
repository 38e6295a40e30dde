/*
 * Shrinks a TextView's pixel text size until the given text fits on one line, packaged as a
 * no-argument function object that can be run after layout.
 */
package com.sydavex.launcher.ui.tools.filemanager.push

import android.graphics.Paint
import android.util.TypedValue
import android.widget.TextView
import app.range.MathUtils

class FitTextSizeAction(
    val textView: TextView,
    val text: String
) : () -> Unit {
    override fun invoke() {
        // Before layout the width is 0, so a fixed 500px is assumed.
        val availableWidth = if (textView.width > 0) {
            MathUtils.atLeast((textView.width - textView.paddingLeft - textView.paddingRight).toFloat(), 100f)
        } else {
            500f
        }
        // Measuring uses a copy of the view's paint, so the trial sizes never change the view
        // before the final setTextSize.
        val textPaint = Paint(textView.paint).apply { typeface = textView.typeface }
        val fittedTextSize = if (text.isBlank()) {
            38f
        } else {
            val maxTextWidth = MathUtils.atLeast(availableWidth - 32f, 100f)
            var candidateTextSize = 38f
            // The size steps down 1px from 38; if nothing fits, the last failing try is 21 and the
            // loop exits at 20, so 20px is the floor, while blank text keeps 38px.
            while (candidateTextSize > 20f) {
                textPaint.textSize = candidateTextSize
                if (textPaint.measureText(text) <= maxTextWidth) {
                    break
                }
                candidateTextSize -= 1f
            }
            candidateTextSize
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fittedTextSize)
    }
}
