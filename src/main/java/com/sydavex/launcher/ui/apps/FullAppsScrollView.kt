/*
 * A vertical scroller with no scrollbars, overscroll effect or focus of its own. It fills the
 * viewport, does not clip its children, and scrolls a focused child 125 px further than needed.
 */
package com.sydavex.launcher.ui.apps

import android.content.Context
import android.graphics.Rect
import androidx.core.widget.NestedScrollView

class FullAppsScrollView(context: Context) : NestedScrollView(context) {
    init {
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        isFocusable = false
        isFocusableInTouchMode = false
        isFillViewport = true
        clipChildren = false
        clipToPadding = false
    }

    /**
     * The extra scroll keeps space beyond the child. For example, a base of 40 becomes 165 and -40
     * becomes -165, while 0 stays 0 so visible children cause no scroll.
     */
    override fun computeScrollDeltaToGetChildRectOnScreen(rect: Rect): Int {
        val base = super.computeScrollDeltaToGetChildRectOnScreen(rect)
        val extraPaddingPx = 125
        return when {
            base > 0 -> base + extraPaddingPx
            base < 0 -> base - extraPaddingPx
            else -> base
        }
    }

    /** Scrolls straight to [offset] from the top, with no animation. */
    fun setScrollOffset(offset: Int) = scrollTo(0, offset)
}
