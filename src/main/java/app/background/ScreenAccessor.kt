/*
 * Reads one value from a screen each time it is invoked. Kind 0 gives the row last chosen in an
 * option screen's grid (-1 before any choice), which the choice list marks with a tick. Kind 1
 * gives the view that D-pad down reaches from the screensaver preview strip: the first focusable
 * thumbnail, or the mode button when no thumbnail can take focus.
 */
package app.background

import android.view.View
import com.sydavex.launcher.ui.tools.OptionScreen
import com.sydavex.launcher.ui.tools.ScreensaverScreen

class ScreenAccessor(private val kind: Int, private val screen: Any) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> (screen as OptionScreen).gridView.checkedItemPosition
        else -> {
            val owner = screen as ScreensaverScreen
            val row = owner.thumbnailRow
            (0 until row.childCount).map { row.getChildAt(it) }
                .firstOrNull { it.isFocusable && it.visibility == View.VISIBLE }
                ?: owner.modeButton
        }
    }
}
