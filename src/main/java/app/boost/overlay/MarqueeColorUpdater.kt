/*
 * Restyles a marquee label whenever its focus changes, and optionally swaps in a color string for
 * the focused or unfocused state.
 */
package app.boost.overlay

import android.graphics.Color
import app.ui.misc.MarqueeHelper
import com.sydavex.launcher.ui.common.MarqueeTextView

class MarqueeColorUpdater(
    private val useWhiteText: Boolean,
    private val textView: MarqueeTextView,
    private val hasColors: Boolean,
    private val activeColor: String,
    private val inactiveColor: String,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        if (useWhiteText) {
            // Focused text is fully opaque white. Unfocused text keeps alpha 220 out of 255, and
            // the shadow is cleared in both cases.
            textView.setTextColor(if (focused) Color.WHITE else Color.argb(220, 255, 255, 255))
            textView.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
        } else {
            // MarqueeStyler is called with autoStart false, so the styling itself does not start
            // the marquee.
            FocusOutlineStyler.styleLabelText(textView, focused, withShadow = false)
        }
        // The color strings are applied only when hasColors is set. This runs after the text
        // styling above, whichever branch was taken.
        if (hasColors) {
            MarqueeHelper.setMarqueeText(textView, focused, if (focused) activeColor else inactiveColor)
        }
    }
}
