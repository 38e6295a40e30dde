/*
 * Focus callback for a top-bar item; the value must be a non-null Boolean or the cast fails. Focus
 * sets the HomeTopBar focus background and dark text color, and losing focus clears the background
 * and sets a fixed color.
 */
package app.boost.overlay

import android.os.Build
import app.ui.misc.setTranslationZCompat
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.home.HomeTopBar

internal class FocusBackgroundUpdater(
    private val container: android.widget.FrameLayout,
    private val label: android.widget.TextView,
    private val frame: FocusOutlineFrame
) : (Any?) -> Unit {

    override fun invoke(value: Any?) {
        val focused = value as Boolean
        container.background = if (focused) HomeTopBar.createFocusBackground(true) else null
        label.setTextColor(if (focused) HomeTopBar.colorDark else -0x1)

        // Translation Z rises to 1 on focus and returns to 0 otherwise, applied only on API 21 and
        // later, where view elevation exists.
        if (Build.VERSION.SDK_INT >= 21) {
            setTranslationZCompat(frame, if (focused) 1.0f else 0.0f)
        }
    }
}
