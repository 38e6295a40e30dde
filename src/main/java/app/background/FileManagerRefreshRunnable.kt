/*
 * Runnable that finishes one file manager refresh step on the screen, with kind picking the step.
 */
package app.background

import com.sydavex.launcher.ui.tools.FileManagerScreen

class FileManagerRefreshRunnable(
    val screen: FileManagerScreen,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Kind 0 hides the loading overlay and clears the loading flag.
                screen.loadingOverlay.hide()
                screen.setLoading(false)
                return
            }

            1 -> {
                // Kind 1 focuses the local tab and styles it as selected and focused, and resets
                // the push tab's style and scale.
                screen.localTab?.requestFocus()
                screen.localTab?.let { FileManagerScreen.styleTab(it, true, true) }
                screen.pushTab?.let { FileManagerScreen.styleTab(it, false, false) }
                screen.pushTab?.scaleX = 1f
                screen.pushTab?.scaleY = 1f
                return
            }
        }

        // Any other kind refocuses the last focused view, then clears loading.
        screen.focusState.lastFocused?.requestFocus()
        screen.setLoading(false)
    }
}
