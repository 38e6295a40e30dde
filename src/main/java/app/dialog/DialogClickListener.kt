/*
 * On click, mode 0 only dismisses the dialog, while any other mode dismisses it and then invokes
 * onConfirm.
 */
package app.dialog

import android.view.View

class DialogClickListener(private val dialog: AddToGroupDialog, private val mode: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> dialog.dismiss()
            else -> { dialog.dismiss(); dialog.onConfirm.invoke() }
        }
    }
}
