/*
 * Forwards every key event, down or up, from an ItemHolder cell to AppGroupDialog.handleDpadKey.
 * It uses the holder's current adapter position or, when that is -1, the position given at
 * construction.
 */
package app.dialog

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PickerItemKeyListener(
    private val holder: RecyclerView.ViewHolder,
    private val position: Int,
    private val owner: AppGroupDialog,
) : View.OnKeyListener {
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        val current = holder
        val dialog = owner
        val adapterPosition = (current as AppGroupDialog.AddAppHolder).bindingAdapterPosition
        val actionPosition = if (adapterPosition == -1) position else adapterPosition
        return dialog.handleGridKey(view, actionPosition, event)
    }
}
