/*
 * Keeps D-pad focus inside the option grid (kind 0): a move past the top row, the first or last
 * column, or the last option is consumed instead of letting focus leave the screen.
 */
package app.background

import android.view.KeyEvent
import android.view.View
import com.sydavex.launcher.ui.tools.PinLockScreen

class KeyNavigationListener(
    private val screen: PinLockScreen,
    private val kind: Int,
    private val adapter: ChoiceListAdapter
) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        val grid = screen.gridView
        val position = grid.selectedItemPosition
        if (position < 0) return false
        val columns = grid.numColumns.coerceAtLeast(1)
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> position < columns
            KeyEvent.KEYCODE_DPAD_LEFT -> position % columns == 0
            KeyEvent.KEYCODE_DPAD_RIGHT -> position % columns == columns - 1 || position == adapter.count - 1
            KeyEvent.KEYCODE_DPAD_DOWN -> position + columns >= adapter.count &&
                position / columns == (adapter.count - 1) / columns
            else -> false
        }
    }
}
