/*
 * Runs deferred screen actions by kind. Kinds 1 and 2 clear the rename or group dialog and scroll
 * back to the position. Kind 0 records the position as focused for the focus zone. Other kinds
 * move a shortcut one place left and send a message.
 */
package app.dialog

import app.launcher.callbacks.ShortcutReplacer
import com.sydavex.launcher.ui.apps.AllAppsScreen

class ScreenDeferredAction(
    private val position: Int,
    private val kind: Int,
    private val target: Any,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        1 -> {
            val screen = target as AllAppsScreen
            screen.renameDialog = null
            screen.scrollToPosition(position)
        }
        0 -> {
            val screen = target as AllAppsScreen
            screen.focusedTile = position
            screen.desktopConfig.setFocusPosition(position, screen.focusZone)
        }
        2 -> {
            val screen = target as AllAppsScreen
            screen.groupDialog = null
            screen.scrollToPosition(position)
        }
        else -> {
            val entry = target as ShortcutReplacer
            entry.host.swapSlots(position, -1)
            entry.messenger.invoke("已向左移动")
            Unit
        }
    }
}
