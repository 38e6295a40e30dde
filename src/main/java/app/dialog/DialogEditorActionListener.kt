/*
 * Routes editor actions to either a text input dialog or a Wi-Fi password overlay, chosen by type,
 * which also fixes how target is cast.
 */
package app.dialog

import android.view.KeyEvent
import android.widget.TextView
import com.sydavex.launcher.ui.settings.WifiPasswordOverlay

class DialogEditorActionListener(
    private val target: KeyEvent.Callback,
    private val type: Int
) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        when (type) {
            0 -> {
                val dialog = target as TextInputDialog
                // Keycodes 66, 160 and 23 are Enter, numpad Enter and D-pad center. They are
                // always consumed, and only the first down press opens the keyboard, so repeats
                // and key-ups do nothing.
                if (event != null && (event.keyCode == 66 || event.keyCode == 160 || event.keyCode == 23)) {
                    if (event.action == 0 && event.repeatCount == 0) {
                        dialog.showKeyboard()
                        return true
                    }
                    return true
                }
                // Done, Go or Next confirm the dialog; any other action returns false so the view
                // keeps its default handling.
                if (actionId == 6 || actionId == 2 || actionId == 5) {
                    dialog.confirm()
                    return true
                }
                return false
            }
            else -> {
                val overlay = target as WifiPasswordOverlay
                if (event != null && (event.keyCode == 66 || event.keyCode == 160 || event.keyCode == 23)) {
                    if (event.action == 0 && event.repeatCount == 0) {
                        overlay.showKeyboard()
                        return true
                    }
                    return true
                }
                // The overlay accepts Send where the dialog accepts Next.
                if (actionId == 6 || actionId == 2 || actionId == 4) {
                    overlay.submit()
                    return true
                }
                return false
            }
        }
    }
}
