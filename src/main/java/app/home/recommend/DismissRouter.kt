/*
 * Runs a per-dialog cleanup when one of three dialogs is dismissed, with kind choosing the cast
 * and any kind above 1 treated as the shortcut picker.
 */
package app.home.recommend

import android.content.DialogInterface
import app.dialog.AddToGroupDialog
import app.ui.misc.ScreensaverDialog
import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog

/** Dismiss listener shared by several dialogs; [kind] selects the dialog. */
class DismissRouter(val target: ScreensaverDialog, val kind: Int) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        when (kind) {
            // Only a dismiss not caused by an action posts PanelPositionTask to the anchor view's
            // queue, so it runs after this callback returns.
            0 -> if (!(target as SlotChoiceDialog).dismissedByAction) {
                (target as SlotChoiceDialog).anchor.post(PanelPositionTask(target, 1))
            }
            1 -> (target as AddToGroupDialog).onAdded.invoke()
            else -> {
                (target as ShortcutAppPickerDialog).cancelPendingFocus()
                (target as ShortcutAppPickerDialog).dismissCallback()
            }
        }
    }
}
