/*
 * Handles clicks for the app group dialog. Mode 0 closes the dialog, and any other mode opens a
 * picker listing the apps that can still be added. The picker is stored as the dialog's hostDialog
 * before it is shown, so other handlers can find it and dismiss it.
 */
package app.dialog

import android.view.View
import app.background.ThemeScreenAction
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog

class ShortcutPickerClickListener(
    private val mode: Int,
    private val owner: AppGroupDialog,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> owner.dismiss()
            else -> {
                // In systemOnly mode the click does nothing, so no picker opens.
                if (owner.systemOnly) return
                // Only non-system apps that are not already in the group can be added
                val available = owner.installedApps.filter { candidate ->
                    !candidate.isSystem && owner.shownApps.none { existing ->
                        existing.packageName == candidate.packageName
                    }
                }
                // Picks go to AppPickedLambda, which appends the app to shownApps; the picker
                // reuses the owner's iconLoader and largeLayout.
                ShortcutAppPickerDialog(
                    context = owner.context,
                    apps = available,
                    iconLoader = owner.iconLoader,
                    selectCallback = AppPickedLambda(owner),
                    dismissCallback = { ThemeScreenAction(7, owner)() },
                    paged = owner.largeLayout
                ).also { owner.hostDialog = it }.show()
            }
        }
    }
}
