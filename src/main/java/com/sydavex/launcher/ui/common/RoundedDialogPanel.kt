/*
 * Card behind the picker dialogs: a dark rounded panel with a thin border, clipping its content
 * to the rounded outline.
 */
package com.sydavex.launcher.ui.common

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout

class RoundedDialogPanel(context: Context, borderColor: Int, cornerRadius: Int) : FrameLayout(context) {
    init {
        background = GradientDrawable().apply {
            setColor(Color.rgb(22, 27, 38))
            this.cornerRadius = cornerRadius.toFloat()
            setStroke(2, borderColor)
        }
        clipToOutline = true
    }

    companion object {
        val BORDER_COLOR = Color.argb(48, 255, 255, 255)
    }
}
