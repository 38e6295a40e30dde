/*
 * Image view for the line icons (ic_lucide_* and the other icon drawables). Icons are centred and
 * fitted into the view; callers tint them with setColorFilter.
 */
package com.sydavex.launcher.ui.common

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

open class LucideIconView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : ImageView(context, attrs, defStyleAttr, defStyleRes) {
    init {
        scaleType = ScaleType.FIT_CENTER
    }
}
