/*
 * A slot's long-press action menu: the anchored action dialog next to the slot, with onDismiss run
 * when it closes.
 */
package menu

import android.app.Activity
import android.view.View
import app.dialog.AnchoredActionDialog
import app.iconloader.IconLoader

class ActionMenu(
    activity: Activity,
    anchor: View,
    actions: ArrayList<MenuAction>,
    onDismiss: () -> Unit,
) {
    private val dialog = AnchoredActionDialog(
        activity,
        anchor,
        IconLoader(activity.packageManager, null),
        actions = actions,
        action = onDismiss,
    )

    fun show() {
        dialog.show()
    }
}
