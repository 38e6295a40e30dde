/*
 * Handles a click on the upgrade dialog: when the dialog is not busy, it is dismissed and then its
 * callback runs, in that order. While the dialog is busy the click is ignored, and kind does not
 * change this.
 */
package app.upgrade2

import android.view.View

internal class DialogDismissListener(
    private val dialog: UpgradeDialog,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> if (!dialog.busy) {
                dialog.dismiss()
                dialog.callback?.invoke()
            }
            else -> if (!dialog.busy) {
                dialog.dismiss()
                dialog.callback?.invoke()
            }
        }
    }
}
