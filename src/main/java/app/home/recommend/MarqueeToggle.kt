/*
 * A focus-change listener for a marquee label. On every call it restyles the label and swaps its
 * text between the string for the focused state and the string for the unfocused state. Both kind
 * values do the same thing.
 */
package app.home.recommend

import app.boost.overlay.FocusOutlineStyler
import app.ui.misc.MarqueeHelper
import com.sydavex.launcher.ui.common.MarqueeTextView

class MarqueeToggle : (Any?) -> Unit {
    private val first: MarqueeTextView
    private val second: String
    private val third: String
    private val kind: Int

    constructor(label: MarqueeTextView, onText: String, off: String, kind: Int) {
        this.first = label
        this.second = onText
        this.third = off
        this.kind = kind
    }

    /**
     * p1 must be a Boolean focus flag, or the cast throws.
     */
    override fun invoke(p1: Any?) {
        when (kind) {
            1 -> {
                val focused = p1 as Boolean
                FocusOutlineStyler.styleLabelText(first, focused, false)
                // True shows the string in second and false shows the string in third, and the
                // focus flag is passed along to control the marquee.
                MarqueeHelper.setMarqueeText(first, focused, if (focused) second else third)
            }

            else -> {
                val focused = p1 as Boolean
                FocusOutlineStyler.styleLabelText(first, focused, false)
                MarqueeHelper.setMarqueeText(first, focused, if (focused) second else third)
            }
        }
    }
}
