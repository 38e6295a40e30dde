/*
 * D-pad handling at the edges of a focus grid laid out row by row. Right on a row's last tile
 * wraps to the next row and left on a row's first tile to the previous one; down into a short
 * last row lands on its last tile. Where no tile lies in the key's direction the tile nudges
 * (FocusAnimator.shiftFocus) and the key is consumed. Keys inside the grid are left to the
 * default focus search.
 */
package app.dialog

import android.view.KeyEvent
import android.view.View
import app.boost.overlay.FocusAnimator

/** Returns true when the key was handled here; [onMove] receives the position to focus. */
fun handleGridEdgeKey(view: View, event: KeyEvent, position: Int, columns: Int, count: Int, onMove: (Int) -> Any?): Boolean {
    if (event.action != KeyEvent.ACTION_DOWN || columns <= 0 || position !in 0 until count) return false
    val column = position % columns
    val lastRow = (count - 1) / columns
    val row = position / columns
    val target = when (event.keyCode) {
        KeyEvent.KEYCODE_DPAD_RIGHT -> if (column == columns - 1 || position == count - 1) position + 1 else return false
        KeyEvent.KEYCODE_DPAD_LEFT -> if (column == 0) position - 1 else return false
        KeyEvent.KEYCODE_DPAD_DOWN -> when {
            position + columns < count -> return false
            row < lastRow -> count - 1
            else -> count
        }
        KeyEvent.KEYCODE_DPAD_UP -> if (row == 0) -1 else return false
        else -> return false
    }
    if (target in 0 until count) {
        onMove(target)
    } else if (event.repeatCount == 0) {
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            else -> View.FOCUS_UP
        }
        FocusAnimator.shiftFocus(view, direction)
    }
    return true
}
