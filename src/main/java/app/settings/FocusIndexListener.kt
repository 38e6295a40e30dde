package app.settings

import android.view.View
import com.sydavex.launcher.ui.settings.AppDirectPanel

/** Records the slot of an app-direct row as the panel's focused key when the row gains focus. */
class FocusIndexListener(private val panel: AppDirectPanel, private val keyCode: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) panel.focusedKeyCode = keyCode
    }
}
