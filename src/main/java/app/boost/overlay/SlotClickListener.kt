/*
 * Focuses a home slot on click, unless the current desktop mode is disabled for sub-screens.
 */
package app.boost.overlay

import android.view.View
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.ui.home.HomeScreen

class SlotClickListener(
    private val newState: LauncherState,
    private val slotId: Int,
    private val screen: HomeScreen,
    private val withAnimation: Boolean,
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (SubScreenModes.isDisabled(newState.desktopState.subScreenMode)) return

        // Builds the focus key the slot is registered under, for example slot 3 gives
        // "home_slot_3". Slots 6 and 226 use fixed keys.
        val focusId = when (slotId) {
            6 -> "home_all_apps"
            226 -> "minimal_dock_6"
            else -> "home_slot_$slotId"
        }
        screen.callbacks.onHomeSlotFocus(slotId, false, withAnimation, focusId)
    }
}
