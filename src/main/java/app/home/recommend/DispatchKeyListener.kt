/*
 * Implements View.OnKeyListener for many screens, with kind choosing the handler and target cast
 * to match. A true result means the key was consumed. Most branches act only on ACTION_DOWN and
 * return false for other actions so default handling proceeds. Kinds 5 and 6 pass every event on
 * to the target's own key method. The secondary constructor wraps a plain action as kind 2.
 */
package app.home.recommend

import android.view.KeyEvent
import android.view.View
import app.dialog.TextInputDialog
import app.upgrade2.UpgradeDialog
import com.sydavex.launcher.ui.settings.AboutUsScreen
import com.sydavex.launcher.ui.settings.WifiPasswordOverlay
import com.sydavex.launcher.ui.tools.FileManagerScreen
import com.sydavex.launcher.ui.tools.filemanager.model.MainTab
import com.sydavex.launcher.ui.tools.filemanager.viewers.PdfRendererOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.TextViewerOverlay

class DispatchKeyListener(
    val kind: Int,
    val target: Any?
) : View.OnKeyListener {
    /**
     * A bare lambda becomes kind 2, which runs it on centre or Enter.
     */
    constructor(action: () -> Unit)
            : this(2, action)

    override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        val handled = when (kind) {
            0 -> {
                // Kind 0 runs target only on MENU key-down. Every other key stays unconsumed.
                if (keyEvent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU) {
                    (target as Function0<*>).invoke()
                    true
                } else {
                    false
                }
            }

            1 -> {
                // Returning early skips the handled variable. Key-up events go back to the view
                // unconsumed.
                if (keyEvent.action != KeyEvent.ACTION_DOWN) return false
                val screen = target as FileManagerScreen
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        screen.selectTab(MainTab.LOCAL)
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        screen.moveFocusDown()
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Right is consumed even when there is no right neighbour, so focus does
                        // not move on its own.
                        screen.rightNeighbor?.requestFocus()
                        true
                    }

                    else -> false
                }
            }

            2 -> {
                @Suppress("UNCHECKED_CAST")
                val action = target as () -> Unit
                if (keyEvent.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    action()
                    true
                } else {
                    false
                }
            }

            3 -> {
                if (keyEvent.action != KeyEvent.ACTION_DOWN) return false
                val page = target as PdfRendererOverlay
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        page.dismiss()
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_UP,
                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_PAGE_UP -> {
                        // Stepping back stops at page 0, and the key is still consumed there.
                        val previous = page.currentPage
                        if (previous > 0) page.renderPage(previous - 1)
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_PAGE_DOWN -> {
                        val next = page.currentPage
                        // With pageCount 5 and currentPage 4, nothing renders because 4 is not
                        // below 4, yet the key is consumed.
                        if (next < page.pageCount - 1) page.renderPage(next + 1)
                        true
                    }

                    else -> false
                }
            }

            4 -> {
                if (keyEvent.action != KeyEvent.ACTION_DOWN) return false
                val text = target as TextViewerOverlay
                when {
                    keyCode == KeyEvent.KEYCODE_BACK -> {
                        text.dismiss()
                        true
                    }

                    keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
                        // The D-pad scrolls by 160 px and page keys by 600 px. Negative values
                        // scroll up.
                        text.scrollView.smoothScrollBy(0, -160)
                        true
                    }

                    keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> {
                        text.scrollView.smoothScrollBy(0, 160)
                        true
                    }

                    keyCode == KeyEvent.KEYCODE_PAGE_UP -> {
                        text.scrollView.smoothScrollBy(0, -600)
                        true
                    }

                    keyCode == KeyEvent.KEYCODE_PAGE_DOWN -> {
                        text.scrollView.smoothScrollBy(0, 600)
                        true
                    }

                    else -> false
                }
            }

            // Kind 5 returns handleKey's result for every action, not only key-down.
            5 -> (target as TextInputDialog).handleKey(keyCode, keyEvent)
            6 -> {
                val dialog = target as UpgradeDialog
                // Kind 6 passes the update button and null on to the dialog's own D-pad handling.
                dialog.handleDpadKey(keyCode, keyEvent, dialog.updateButton, null)
            }

            7 -> {
                // Kind 7 consumes only Back key-down and hands it to the screen.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_DOWN) {
                    (target as AboutUsScreen).onBack()
                    true
                } else {
                    false
                }
            }

            8 -> {
                // Kind 8 casts target before checking the key, so a wrong target throws on any
                // key. Enter, centre or numpad Enter run it.
                val submit = target as DispatchLambda
                if (keyEvent.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                    submit()
                    true
                } else {
                    false
                }
            }

            else -> {
                if (keyEvent.action != KeyEvent.ACTION_DOWN) return false
                // Any kind above 8 lands here. Up focuses the password field, and the Enter keys
                // submit.
                val overlay = target as WifiPasswordOverlay
                when {
                    keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
                        overlay.passwordInput.requestFocus()
                        true
                    }

                    keyCode == KeyEvent.KEYCODE_ENTER ||
                            keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                            keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        overlay.submit()
                        true
                    }

                    else -> false
                }
            }
        }
        // Only branches that did not return early reach this line.
        return handled
    }
}
