/*
 * When run with kind 0, puts focus back on the screensaver screen if nothing inside it holds
 * focus. Any other kind refreshes the content instead.
 */
package app.background

import android.view.View
import com.sydavex.launcher.ui.tools.ScreensaverScreen

/**
 * kind: 0=无焦点时恢复焦点, 1=刷新内容。
 */
class FocusRestorer(private val screen: ScreensaverScreen, private val kind: Int) :
    Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                if (screen.findFocus() == null) {
                    var fallback: View? =
                        ScreensaverScreen.findFirstFocusable(screen.thumbnailRow)
                    // Tries the first focusable thumbnail first and falls back to the mode button.
                    // If both are null, nothing is focused.
                    if (fallback == null) fallback = screen.modeButton
                    fallback?.requestFocus()
                }
            }

            else -> {
                screen.refreshContent(null)
            }
        }
    }
}
