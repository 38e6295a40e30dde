/*
 * Handles the cancel (type 0) and confirm buttons of a text input dialog.
 */
package app.dialog

import android.view.View
import app.ui.misc.ToastHelper

class NameDialogConfirmListener(
    private val dialog: TextInputDialog,
    private val type: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> {
                dialog.dismiss()
                dialog.onCancel()
            }
            else -> {
                val text = dialog.editText.text.toString().trim()
                // Input is trimmed first, so whitespace-only text counts as empty: a toast shows,
                // focus returns to the field and the dialog stays open.
                if (text.isEmpty()) {
                    ToastHelper.show(dialog.context, "分组名称不能为空")
                    dialog.editText.requestFocus()
                } else {
                    dialog.hideKeyboard()
                    dialog.dismiss()
                    dialog.onConfirm(text)
                }
            }
        }
    }
}
