/*
 * Handles back keys for four dialogs, with kind choosing which dialog class target is cast to. A
 * kind that doesn't match the dialog's real class fails with a ClassCastException on the first
 * key. Each branch acts only on ACTION_DOWN and returns true to consume that press, so the
 * matching key-up returns false and passes on.
 */
package app.home.recommend

import android.content.DialogInterface
import android.view.KeyEvent
import app.dialog.AddToGroupDialog
import app.dialog.TextInputDialog
import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog
import app.ui.misc.ScreensaverDialog

/** Key listener shared by several dialogs; [kind] selects the dialog's back-key handling. */
class KeyRouter(val target: ScreensaverDialog, val kind: Int) : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean = when (kind) {
        0 -> {
            val slotDialog = target as SlotChoiceDialog
            if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) &&
                event.action == KeyEvent.ACTION_DOWN
            ) {
                slotDialog.dismiss(); true
            } else false
        }
        1 -> {
            val groupDialog = target as AddToGroupDialog
            if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) &&
                event.action == KeyEvent.ACTION_DOWN
            ) {
                groupDialog.dismiss(); true
            } else false
        }
        2 -> {
            val inputDialog = target as TextInputDialog
            // Unlike the other branches, the menu key is not handled here and passes through.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                // Back first leaves the input; only then does it close the dialog.
                if (!inputDialog.editText.hasFocus() && !inputDialog.isKeyboardShown()) {
                    inputDialog.dismiss()
                    // Only this branch calls onCancel, after dismiss; the other branches just
                    // dismiss.
                    inputDialog.onCancel()
                } else {
                    inputDialog.hideKeyboard()
                }
                true
            } else false
        }
        else -> {
            // Every kind other than 0, 1 and 2 lands here.
            val pickerDialog = target as ShortcutAppPickerDialog
            if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) &&
                event.action == KeyEvent.ACTION_DOWN
            ) {
                pickerDialog.dismiss(); true
            } else false
        }
    }
}
