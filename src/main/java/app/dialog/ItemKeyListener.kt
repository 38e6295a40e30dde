/*
 * Handles keys for three kinds of rows, picked by the constructor used: an app cell in the group
 * dialog (mode 0), an app row in the direct panel (mode 1) and a settings sidebar row (mode 2).
 * Each constructor fixes the mode together with the types of host, holder and payload, which onKey
 * casts back. In the group dialog, Menu opens an anchored action menu and all other keys go to the
 * dialog's shared d-pad handler. The panel forwards menu-like keys to its navigator, and the
 * sidebar moves focus between rows and opens the entry's destination on Right.
 */
package app.dialog

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import app.filebrowser.LauncherActionRunner
import app.iconloader.DispatchRunnable
import app.settings.SettingsMenuEntry
import app.settings.SidebarRowRunnable
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.settings.AppDirectPanel
import com.sydavex.launcher.ui.settings.SettingsRow
import com.sydavex.launcher.ui.settings.SettingsSidebar

/**
 * position is the index at the time the listener was made. Mode 0 prefers the holder's current
 * bindingAdapterPosition and falls back to position only when that is -1, which RecyclerView
 * reports for a holder with no adapter position.
 */
class ItemKeyListener private constructor(
    private val mode: Int,
    private val position: Int,
    private val host: Any,
    private val holder: Any,
    private val payload: Any?,
) : View.OnKeyListener {
    constructor(
        position: Int,
        sidebar: SettingsSidebar,
        frame: FrameLayout,
        entry: SettingsMenuEntry,
    ) : this(2, position, sidebar, frame, entry)

    constructor(
        payload: AppItem?,
        panel: AppDirectPanel,
        position: Int,
        row: SettingsRow,
    ) : this(1, position, panel, row, payload)

    constructor(
        owner: AppGroupDialog,
        holder: RecyclerView.ViewHolder,
        position: Int,
        payload: AppItem,
    ) : this(0, position, owner, holder, payload)

    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        when (mode) {
            0 -> {
                val dialog = host as AppGroupDialog
                val holder = this.holder as AppGroupDialog.AppItemHolder
                val app = payload as AppItem
                var result = false
                // Only the key-down of Menu opens the menu; a Menu key-up, like every other key,
                // is passed to handleDpadKey.
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU) {
                    if (!dialog.systemOnly) {
                        val adapterPosition = holder.bindingAdapterPosition
                        val actionPosition = if (adapterPosition == -1) position else adapterPosition
                        if (!dialog.systemOnly) {
                            // Any host dialog already open, such as the app picker or an earlier
                            // menu, is closed first so only one is shown.
                            dialog.hostDialog?.dismiss()
                            // The remove action is always offered; uninstall is added only for
                            // apps that are not system apps.
                            val actions = buildList {
                                add(
                                    AnchoredActionDialog.ManageAction(
                                        title = "移出分组",
                                        action = AppRemovedLambda(dialog, actionPosition, app),
                                    )
                                )
                                if (!app.isSystem) {
                                    add(
                                        AnchoredActionDialog.ManageAction(
                                            title = "卸载应用",
                                            action = LauncherActionRunner(dialog, 3, app),
                                        )
                                    )
                                }
                            }
                            // The new menu becomes hostDialog; its DismissLambda clears that field
                            // and refocuses actionPosition after the menu closes.
                            AnchoredActionDialog(
                                context = dialog.context,
                                anchor = view,
                                iconLoader = dialog.iconLoader,
                                actions = actions,
                                action = DismissLambda(dialog, actionPosition, 0),
                                themeResId = 2131820931
                            ).also { dialog.hostDialog = it }.show()
                        }
                    }
                    // Menu is consumed even in systemOnly mode, where no menu opens.
                    result = true
                } else {
                    val adapterPosition = holder.bindingAdapterPosition
                    result = dialog.handleGridKey(
                        view,
                        if (adapterPosition == -1) position else adapterPosition,
                        event
                    )
                }
                return result
            }
            1 -> {
                val panel = host as AppDirectPanel
                val row = holder as SettingsRow
                if (event.action != KeyEvent.ACTION_DOWN) return false
                return when (keyCode) {
                    KeyEvent.KEYCODE_MENU,
                    KeyEvent.KEYCODE_INFO,
                    KeyEvent.KEYCODE_SETTINGS,
                    KeyEvent.KEYCODE_TV_CONTENTS_MENU,
                    -> {
                        // A missing app leaves the key unhandled.
                        val app = payload as AppItem? ?: return false
                        // The panel records the row position in focusedKeyCode before navigating,
                        // then passes the position, app and row to panelNavigator.
                        panel.focusedKeyCode = position
                        panel.panelNavigator.invoke(position, app, row)
                        true
                    }
                    else -> false
                }
            }
            else -> {
                val sidebar = host as SettingsSidebar
                val frame = holder as FrameLayout
                val entry = payload as SettingsMenuEntry
                if (event.action != KeyEvent.ACTION_DOWN) return false
                val rows = sidebar.itemViews
                return when (keyCode) {
                    // Up from row 0 and Down from the last row still return true, so focus stays
                    // inside the sidebar instead of leaving it.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        val target = position - 1
                        if (target >= 0) {
                            val previousRow = rows[target] as FrameLayout
                            previousRow.requestFocus()
                            // After the focus move, item states are refreshed. A follow-up
                            // runnable is then posted to the row's queue, so it runs after this
                            // key event finishes.
                            sidebar.refreshItemStates()
                            frame.post(SidebarRowRunnable(sidebar, previousRow, 2))
                        }
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val target = position + 1
                        if (target < rows.size) {
                            val nextRow = rows[target] as FrameLayout
                            nextRow.requestFocus()
                            sidebar.refreshItemStates()
                            frame.post(DispatchRunnable(sidebar, 24, nextRow))
                        }
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Right opens the entry's destination through the sidebar callback and
                        // consumes the key.
                        sidebar.callback.invoke(entry.destination)
                        true
                    }
                    else -> false
                }
            }
        }
    }
}
