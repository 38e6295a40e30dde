/*
 * Handles keys on one screensaver thumbnail. Delete-style keys remove the tagged file, up and down
 * shift focus vertically, and left and right step through items, shifting focus out of the row at
 * either end. All actions use the stored view rather than the view argument passed to onKey.
 */
package app.background

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import app.boost.overlay.FocusAnimator
import com.sydavex.launcher.ui.tools.ScreensaverScreen
import com.sydavex.launcher.ui.tools.ToolAction
import java.io.File

class FileItemKeyListener(
    private val view: View,
    private val row: LinearLayout,
    private val screen: ScreensaverScreen,
    private val holder: () -> View?,
    private val index: Int,
    private val items: ArrayList<View>
) : View.OnKeyListener {

    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false

        val target = this.view
        val tag = target.tag
        val file = tag as? File

        // Delete-style keys on a file item act like the long-press delete. They delete the file,
        // then clear a custom selection pointing at it, and refresh with focus on the same slot,
        // found with row.indexOfChild rather than the constructor index.
        if (file != null &&
            (keyCode == KeyEvent.KEYCODE_MENU ||
                    keyCode == KeyEvent.KEYCODE_INFO ||
                    keyCode == 176 ||
                    keyCode == 256 ||
                    keyCode == KeyEvent.KEYCODE_DEL ||
                    keyCode == KeyEvent.KEYCODE_FORWARD_DEL)
        ) {
            val index = row.indexOfChild(target)
            val prefs = screen.preferences

            if (!file.delete()) {
                return true
            }

            if (prefs.getScreensaverCustomMode().equals(file.absolutePath)) {
                prefs.setScreensaverCustomMode("all")
            }

            screen.showToast("已删除屏保")
            screen.refreshContent(ScreensaverScreen.FocusTarget.Uploaded("", index))
            return true
        }

        // Up prefers the view the holder gives (the mode button). Vertical shifts are throttled to the first
        // press and every fourth repeat, but the key is always consumed.
        if (keyCode == 19) {
            val checkbox = holder()
            if (checkbox != null) {
                checkbox.requestFocus()
            } else if (event.repeatCount == 0 || event.repeatCount % 4 == 0) {
                FocusAnimator.shiftFocus(target, 33)
            }
            return true
        }

        if (keyCode == 20) {
            if (event.repeatCount == 0 || event.repeatCount % 4 == 0) {
                FocusAnimator.shiftFocus(target, 130)
            }
            return true
        }

        val count = items.size
        // An index outside items yields Cancel, so the key is not handled. For example, with three
        // items, index 1 and right gives MoveTo(2), while index 2 and right gives Idle.
        val action = if (count <= 0 || index !in 0 until count) {
            ToolAction.Cancel.INSTANCE
        } else {
            when (keyCode) {
                21 -> if (index == 0) {
                    ToolAction.Idle.INSTANCE
                } else {
                    ToolAction.MoveTo(index - 1)
                }

                22 -> if (index >= count - 1) {
                    ToolAction.Idle.INSTANCE
                } else {
                    ToolAction.MoveTo(index + 1)
                }

                else -> ToolAction.Cancel.INSTANCE
            }
        }

        when (action) {
            is ToolAction.MoveTo -> {
                items[action.targetIndex].requestFocus()
                return true
            }

            is ToolAction.Idle -> {
                // At either end of the row the key leaves it through FocusAnimator, using
                // direction 17 for left and 66 for right.
                if (event.repeatCount == 0 || event.repeatCount % 4 == 0) {
                    val direction = if (keyCode == 21) {
                        17
                    } else {
                        66
                    }
                    FocusAnimator.shiftFocus(target, direction)
                }
                return true
            }

            else -> return false
        }
    }
}
