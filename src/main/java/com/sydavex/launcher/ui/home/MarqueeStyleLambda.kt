/*
 * Restyles a marquee label whenever its shown state changes.
 */
package com.sydavex.launcher.ui.home

import android.graphics.Color
import android.view.View
import com.sydavex.launcher.ui.common.MarqueeTextView
import app.ui.misc.MarqueeHelper
import app.boost.overlay.FocusOutlineStyler

class MarqueeStyleLambda(val styled: Boolean, val view: MarqueeTextView, val visible: Boolean, val activeText: String, val inactiveText: String) : (Boolean) -> Unit {
    override fun invoke(shown: Boolean) {
        // Styled labels get opaque white text when shown and slightly transparent white otherwise.
        // Any shadow is removed, and the view's visibility follows the visible flag.
        if (styled) {
            view.setTextColor(if (shown) Color.WHITE else Color.argb(220, 255, 255, 255))
            view.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
            view.setVisibility(if (visible) View.VISIBLE else View.GONE)
        } else FocusOutlineStyler.styleLabelText(view, shown, false)
        // The marquee text is updated unless a styled label is hidden. It uses activeText when the
        // label is shown and inactiveText otherwise.
        if (!styled || visible) MarqueeHelper.setMarqueeText(view, shown, if (shown) activeText else inactiveText)
    }
}
