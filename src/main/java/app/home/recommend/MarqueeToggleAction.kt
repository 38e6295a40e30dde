/*
 * Callback that restyles a marquee label for the given focus state and shows the active or
 * inactive text to match.
 */
package app.home.recommend

import app.boost.overlay.FocusOutlineStyler
import app.ui.misc.MarqueeHelper
import com.sydavex.launcher.ui.common.MarqueeTextView

private class MarqueeToggleAction(
    private val mode: Int,
    private val view: MarqueeTextView,
    private val activeText: String,
    private val inactiveText: String
) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        // Both branches run identical steps, so every mode value gives the same result.
        when (mode) {
            0 -> {
                // Styling runs before the text is set, and the third argument is always false
                // here.
                FocusOutlineStyler.styleLabelText(view, active, false)
                MarqueeHelper.setMarqueeText(view, active, if (active) activeText else inactiveText)
            }
            else -> {
                FocusOutlineStyler.styleLabelText(view, active, false)
                MarqueeHelper.setMarqueeText(view, active, if (active) activeText else inactiveText)
            }
        }
    }
}
