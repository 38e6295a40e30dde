/*
 * Handles D-pad keys in two modes set by the constructor. Kind 0 is the tab at index in the file
 * category bar. Kind 1 is the action at index in an anchored dialog. Only key-down events are
 * handled. Returning true consumes the key, and returning false lets the default focus search run.
 */
package app.tasks

import android.view.KeyEvent
import android.view.View
import android.view.View.OnKeyListener
import app.boost.overlay.FocusAnimator
import app.dialog.AnchoredActionDialog
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView
import com.sydavex.launcher.ui.tools.filemanager.model.FileCategory

/**
 * 方向键导航监听器。kind: 0=文件分类栏, 1=对话框操作项。
 */
class KeyNavigationListener : OnKeyListener {
    private val home: FileBrowserView?
    private val dialog: AnchoredActionDialog?
    private val index: Int

    private val kind: Int

    constructor(outerFile: FileBrowserView, index: Int) {
        home = outerFile
        this.index = index
        kind = 0
        dialog = null
    }

    constructor(index: Int, dialog: AnchoredActionDialog) {
        home = null
        this.index = index
        kind = 1
        this.dialog = dialog
    }

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        when (kind) {
            0 -> {
                // Action 0 is ACTION_DOWN, so key-up events are passed on.
                if (event.action != 0) {
                    return false
                }

                when (keyCode) {
                    // Up is consumed so that focus cannot leave the category bar upward.
                    KeyEvent.KEYCODE_DPAD_UP -> return true
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Down moves to the first item only when there are items and the content
                        // is visible. The key is consumed either way.
                        val keyDown = home?.items?.isNotEmpty() == true &&
                                home!!.contentContainer.visibility == View.VISIBLE
                        if (keyDown) {
                            home?.scrollToItem(0, false)
                        }
                        return true
                    }

                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Neighbours follow the order of FileCategory.values(). On the first tab,
                        // index - 1 is -1, getOrNull returns null, and the key is passed on.
                        val leftCategory =
                            FileCategory.values().getOrNull(index - 1)
                                ?: return false
                        home?.selectCategory(leftCategory, true)
                        return true
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        val rightCategory =
                            FileCategory.values().getOrNull(index + 1)
                                ?: return false
                        home?.selectCategory(rightCategory, true)
                        return true
                    }
                }

                return false
            }

            else -> {
                // 长按时每 4 次重复才移动一次焦点
                val repeatSkip = event.repeatCount != 0 && event.repeatCount % 4 != 0
                // repeatSkip is true for repeat counts 1–3 and 5–7, so only the first press and
                // repeats 4, 8 and so on move focus.
                if (event.action != 0) {
                    return false
                }

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Only the first action handles up itself; the others return false so the
                        // default focus search moves within the dialog.
                        if (index != 0) {
                            return false
                        }
                        if (!repeatSkip) {
                            FocusAnimator.shiftFocus(v, View.FOCUS_UP)
                        }
                        return true
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Only the last action handles down. With no dialog, size 0 gives -1,
                        // which no index matches.
                        if (index != (dialog?.actions?.size
                                ?: 0) - 1
                        ) {
                            return false
                        }
                        if (!repeatSkip) {
                            FocusAnimator.shiftFocus(v, View.FOCUS_DOWN)
                        }
                        return true
                    }

                    // Left and right are always consumed, even when repeatSkip holds back the
                    // move.
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (!repeatSkip) {
                            FocusAnimator.shiftFocus(v, View.FOCUS_LEFT)
                        }
                        return true
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (!repeatSkip) {
                            FocusAnimator.shiftFocus(v, View.FOCUS_RIGHT)
                        }
                        return true
                    }
                }

                return false
            }
        }
    }
}
