/*
 * Moves focus to a fixed text view on a D-pad press: kind 1 reacts to left, and every other kind
 * reacts to right.
 */
package app.cloudpush

import android.view.KeyEvent
import android.view.View
import android.widget.TextView

class FocusKeyListener(
    private val view: TextView,
    private val kind: Int,
) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        return when (kind) {
            1 -> {
                // Only the key-down is consumed; the key-up and all other keys return false, so
                // default handling goes on.
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    view.requestFocus()
                    true
                } else false
            }

            2 -> {
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    view.requestFocus()
                    true
                } else false
            }

            else -> {
                // Kind 2 and any other value behave the same, both reacting to right.
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    view.requestFocus()
                    true
                } else false
            }
        }
    }
}
