/*
 * One click listener shared by three screens, where kind selects the action and value is its
 * argument. The target must be of the type its kind expects, or the cast throws
 * ClassCastException.
 */
package app.boost.overlay

import android.view.KeyEvent
import android.view.View
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog
import com.sydavex.launcher.ui.settings.ScreensaverPanel

class ClickDispatcher(
    private val target: KeyEvent.Callback,
    private val value: Int,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            // Kind 0 focuses slot value on a HomeScreen without clearing content or animating.
            0 -> {
                (target as HomeScreen).callbacks.onHomeSlotFocus(value, false, false, null)
            }
            1 -> {
                (target as ShortcutAppPickerDialog).showTab(value, true)
            }
            else -> {
                (target as ScreensaverPanel).preferences.setScreensaverMinutes(value, true)
                target.refreshChecked()
                target.curatedSource()
            }
        }
    }
}
