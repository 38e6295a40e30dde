/*
 * Moves focus to a fixed text view when D-pad left is pressed; both branches behave the same, so
 * kind changes nothing.
 */
package app.cloudpush

import android.view.KeyEvent
import android.view.View
import android.widget.TextView

class KeyNavListener(
    private val view: TextView,
    private val kind: Int,
) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        return when (kind) {
            0 -> {
                // Returning true consumes only the key-down event; other keys and actions pass on.
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    view.requestFocus()
                    true
                } else false
            }

            else -> {
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    view.requestFocus()
                    true
                } else false
            }
        }
    }
}
