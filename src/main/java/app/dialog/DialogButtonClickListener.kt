/*
 * Type 0 dismisses the dialog before reporting cancel; any other type only brings the keyboard
 * back.
 */
package app.dialog

import android.view.View

class DialogButtonClickListener(
    private val dialog: TextInputDialog,
    private val type: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> {
                dialog.dismiss()
                dialog.onCancel()
            }
            else -> dialog.showKeyboard()
        }
    }
}
