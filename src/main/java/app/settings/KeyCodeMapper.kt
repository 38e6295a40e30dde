/*
 * The remote's digit keys as app-direct slots: rows are listed 1–9 then 0, and the number row and
 * the numeric keypad keys map to the same slot.
 */
package app.settings

import android.view.KeyEvent

object KeyCodeMapper {
    val keyCodes: List<Int> = listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 0)

    /** The slot of a digit key, or null for any other key. */
    fun toSlot(keyCode: Int): Int? = when (keyCode) {
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> keyCode - KeyEvent.KEYCODE_0
        in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> keyCode - KeyEvent.KEYCODE_NUMPAD_0
        else -> null
    }
}
