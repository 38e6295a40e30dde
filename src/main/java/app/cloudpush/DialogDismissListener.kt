/*
 * Clears the panel's dialog reference when that dialog is dismissed.
 */
package app.cloudpush

import android.content.DialogInterface
import app.ui.misc.ScreensaverDialog

class DialogDismissListener(
    private val owner: FileActionPanel,
    private val dialog: ScreensaverDialog
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface?) {
        // Identity check: if the panel already holds a newer dialog, that one is left in place.
        if (owner.dialog === dialog) {
            owner.dialog = null
        }
    }
}
