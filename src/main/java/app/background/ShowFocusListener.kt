/*
 * Gives the keypad of a freshly shown dialog the focus (kind 0, the only one in use), so the
 * remote's D-pad lands on its first button.
 */
package app.background

import android.content.DialogInterface
import android.view.View

class ShowFocusListener(private val view: View, private val kind: Int) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {
        view.requestFocus()
    }
}
