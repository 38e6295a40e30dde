/*
 * Routes hardware key events for several unrelated screens through one View.OnKeyListener,
 * choosing the handler by kind and casting target to the type that kind expects. Kinds 0 to 3 act
 * only on ACTION_DOWN and return false for other actions and unlisted keys, which leaves those to
 * default handling. Kinds 4 and up hand the whole event to the dialog's own handleKey. A target
 * whose type does not match its kind fails the cast with ClassCastException on the first key.
 */
package app.home.recommend

import android.view.KeyEvent
import android.view.View
import app.dialog.TextInputDialog
import app.filebrowser.OpenFileDialog
import app.upgrade2.UpgradeDialog
import com.sydavex.launcher.ui.tools.FileManagerScreen
import com.sydavex.launcher.ui.tools.filemanager.model.MainTab
import com.sydavex.launcher.ui.tools.filemanager.viewers.ImageViewerOverlay

class KeyDispatcher(
    val kind: Int,
    val target: Any,
) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean = when (kind) {
        // For kind 0 the target is a no-argument callback, run once per MENU press; every other
        // key passes through unconsumed.
        0 -> with(target as () -> Unit) {
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU) {
                invoke()
                true
            } else {
                false
            }
        }
        1 -> with(target as FileManagerScreen) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        moveFocusDown()
                        true
                    }
                    // DPAD_LEFT is consumed even when localTab is null, so focus never leaves this
                    // way through default focus search.
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        localTab?.requestFocus()
                        true
                    }
                    // Center and Enter both select the PUSH tab, whichever tab currently has
                    // focus.
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        selectTab(MainTab.PUSH)
                        true
                    }
                    else -> false
                }
            } else {
                false
            }
        }
        2 -> with(target as OpenFileDialog) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        optionFrames.firstOrNull()?.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        // The flag is flipped before the indicator is read, so the indicator
                        // always ends equal to defaultChecked.
                        defaultChecked = !defaultChecked
                        val indicator = defaultCheckIndicator
                        // Only redraw the indicator when its state really changes.
                        if (indicator.checked != defaultChecked) {
                            indicator.checked = defaultChecked
                            indicator.invalidate()
                        }
                        true
                    }
                    else -> false
                }
            } else {
                false
            }
        }
        3 -> with(target as ImageViewerOverlay) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        close()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // At the first or last image the arrow is still consumed, so focus stays
                        // in the overlay; with 3 items and currentIndex 2, RIGHT changes nothing
                        // and returns true.
                        if (currentIndex > 0) showImage(currentIndex - 1)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (currentIndex < items.size - 1) showImage(currentIndex + 1)
                        true
                    }
                    else -> false
                }
            } else {
                false
            }
        }
        4 -> with(target as TextInputDialog) {
            handleKey(keyCode, event)
        }
        else -> with(target as UpgradeDialog) {
            handleDpadKey(keyCode, event, null, null)
        }
    }
}
