/*
 * Adapts two three-argument callbacks to one Function3. The constructor picks mode 0 for a
 * ShortcutAppPickerDialog or mode 1 for a LauncherSettingsScreen, and invoke casts the untyped
 * arguments to match. Mode 0 handles D-pad keys on the picker's app grid. Mode 1 opens an
 * ActionMenuDialog of app actions anchored to the given view.
 */
package app.boost.overlay

import android.view.KeyEvent
import android.view.View
import app.dialog.DismissLambda
import app.dialog.handleGridEdgeKey
import app.settings.SettingsActions
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog
import com.sydavex.launcher.ui.settings.ClearDigitKeyAction
import com.sydavex.launcher.ui.settings.LaunchAppLambda
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen

/**
 * Bound function reference: either handleTileDirection(View, Int, KeyEvent): Boolean on a
 * ShortcutAppPickerDialog, or presentAppDirectActions(Int, AppItem, View) on a LauncherSettingsScreen.
 */
class ReceiverFunctionRef private constructor(
    val mode: Int,
    private val receiver: Any
) : Function3<Any?, Any?, Any?, Any> {

    internal constructor(dialog: ShortcutAppPickerDialog) : this(0, dialog)
    constructor(screen: LauncherSettingsScreen) : this(1, screen)

    /**
     * Arguments must arrive in the chosen mode's order and types, or the casts throw
     * ClassCastException; mode 0 returns the key handler's Boolean, and mode 1 returns Unit.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any = when (mode) {
        0 -> handleTileDirection(p1 as View, (p2 as Number).toInt(), p3 as KeyEvent)
        else -> {
            presentAppDirectActions((p1 as Number).toInt(), p2 as AppItem, p3 as View)
            Unit
        }
    }

    private fun handleTileDirection(v: View, index: Int, keyEvent: KeyEvent): Boolean {
        val dialog = receiver as ShortcutAppPickerDialog
        if (dialog.filteredApps.isEmpty()) return false
        val count = dialog.filteredApps.size
        val columns = dialog.columns
        var next = -1
        // Up from the top row (index below columns) is always consumed, on key down and key up
        // alike, whether or not the tabs take focus.
        if (keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_UP && index < columns) {
            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                // Top row: hand focus to the selected tab, if any
                if (!dialog.systemOnly) {
                    val tabs = dialog.tabs
                    if (tabs != null) {
                        val selected = dialog.selectedTab
                        if (selected >= 0 && selected < tabs.size) {
                            dialog.cancelPendingFocus()
                            // Records the column being left and sets focusedIndex to -1 before
                            // focus moves to the tabs.
                            dialog.returnColumn = index % columns
                            dialog.focusIndex = -1
                            dialog.focusTab()
                            return true
                        }
                    }
                }
                // Edge feedback plays only on the first key-down, not on auto-repeats while the
                // key is held.
                if (keyEvent.repeatCount == 0) {
                    FocusAnimator.shiftFocus(v, View.FOCUS_UP)
                }
            }
            return true
        }
        // If this helper reports the event handled, it is consumed here; SelectIndexCallback lets
        // it move focus to a different index.
        if (handleGridEdgeKey(v, keyEvent, index, dialog.columns, count, SelectIndexCallback(index, dialog))) {
            return true
        }
        when (keyEvent.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> next = index - columns
            KeyEvent.KEYCODE_DPAD_DOWN -> next = index + columns
            KeyEvent.KEYCODE_DPAD_LEFT -> next = index - 1
            KeyEvent.KEYCODE_DPAD_RIGHT -> next = index + 1
        }
        // The grid is row-major. With 4 columns and 10 apps, Down from 7 gives 11, which is out of
        // range, so false lets the system handle the key; Left from 4 gives 3, the end of the row
        // above. Other keys leave next at -1 and also return false.
        if (next >= 0 && next < count) {
            if (keyEvent.action == KeyEvent.ACTION_DOWN && next != index) dialog.focusItem(next)
            return true
        }
        return false
    }

    private fun presentAppDirectActions(index: Int, app: AppItem, v: View) {
        val screenSelf = receiver as LauncherSettingsScreen
        val actions = listOf(
            ShortcutAction("打开", LaunchAppLambda(screenSelf, app)),
            ShortcutAction("更换", DismissLambda(screenSelf, index, 1)),
            ShortcutAction("清除", ClearDigitKeyAction(screenSelf, index))
        )
        // Actions appear top to bottom in list order, anchored to the pressed view.
        ActionMenuDialog(screenSelf.context, v, actions, SettingsActions(screenSelf, 2)).show()
    }
}
