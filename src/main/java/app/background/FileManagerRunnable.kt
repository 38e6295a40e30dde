/*
 * Runnable that performs one deferred action on a file manager screen, chosen by kind. Every
 * branch checks `destroyed` first, so a post that runs after teardown does nothing.
 */
package app.background

import com.sydavex.launcher.ui.tools.FileManagerScreen

class FileManagerRunnable(
    val screen: FileManagerScreen,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                if (!screen.destroyed) screen.pendingAction?.invoke()
                return
            }

            1 -> {
                if (!screen.destroyed) screen.reload()
                return
            }

            2 -> {
                if (!screen.destroyed) screen.focusState.lastFocused?.requestFocus()
                return
            }

            else -> {
                // Kinds other than 0 to 2 show a transfer-failure message on the push banner.
                if (!screen.destroyed) {
                    screen.remotePushBanner.showMessage("传输失败，请重试")
                }
                return
            }
        }
    }
}
