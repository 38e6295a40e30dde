/*
 * Key listener of the middle button in a row of three (kind 1, the only one in use): D-pad left
 * moves focus to the left button and right to the right one; only the key-down is consumed.
 */
package app.background

import android.view.KeyEvent
import android.view.View

class KeymapRule(private val left: View, private val kind: Int, private val right: View) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> left.requestFocus()
            KeyEvent.KEYCODE_DPAD_RIGHT -> right.requestFocus()
            else -> false
        }
    }
}
