/*
 * Action of the "稍后处理" button in the received-files dialog (kind 4, the only one in use): it
 * only closes the dialog, and the files stay where they were saved.
 */
package app.background

import android.app.Dialog

class ItemLoadCallback(private val kind: Int, private val dialog: Dialog) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
