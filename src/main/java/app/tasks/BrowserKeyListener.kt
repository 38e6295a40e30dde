/*
 * Handles D-pad, Enter, Menu and Back key presses for the file browser, either on the whole file
 * list (mode 0) or on a single item view whose tag holds its FileModel (any other mode). Both
 * modes act only on key-down events and return true to consume a key, or false to let the view's
 * default handling run. List mode keeps the selected index in range with scrollToItem. Item mode
 * moves the selection, opens items and offers "open with", and consumes almost every key while a
 * load is pending.
 */
package app.tasks

import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import app.storage.model.FileModel
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView

/**
 * Key listeners for FileBrowserView file list and list items
 * mode = 0 -> file list
 * other mode -> list items
 */
class BrowserKeyListener(private val browser: FileBrowserView, private val mode: Int) : View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        return when (mode) {
            0 -> { // File list
                // Key-up and other actions return false so they fall through to default handling.
                if (event.action != KeyEvent.ACTION_DOWN) return false
                with(browser) {
                    val fileList: AdapterView<*> = fileList
                    when (keyCode) {
                        KeyEvent.KEYCODE_MENU -> {
                            // An unset selection (INVALID_POSITION, -1) or a position past the end
                            // of items makes getOrNull return null, so the Menu key is not
                            // consumed.
                            val selected = items.getOrNull(fileList.selectedItemPosition) ?: return false
                            // Directories and the parent-up entry get no "open with"; returning
                            // false passes the key on.
                            if (selected.isDirectory || selected.isParentUp) return false
                            // The key is consumed even when onOpenWith is null.
                            onOpenWith?.invoke(selected)
                            true
                        }

                        KeyEvent.KEYCODE_DPAD_UP,
                        KeyEvent.KEYCODE_DPAD_DOWN,
                        KeyEvent.KEYCODE_DPAD_LEFT,
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // With an empty list nothing is scrolled, but the arrow key is still
                            // consumed.
                            if (items.isNotEmpty()) {
                                // Falls back to the first visible row, clamped into range. For
                                // example, selection -1 with firstVisiblePosition 12 and 10 items
                                // scrolls to index 9.
                                val targetIndex = fileList.selectedItemPosition.takeIf { it in items.indices }
                                    ?: fileList.firstVisiblePosition.coerceIn(0, items.size - 1)
                                scrollToItem(targetIndex, smooth = false)
                            }
                            // Consuming arrows means the list's own selection movement never runs
                            // in this mode.
                            true
                        }

                        else -> false
                    }
                }
            }

            else -> { // List items
                if (event.action != KeyEvent.ACTION_DOWN) return false
                with(browser) {
                    // A negative pendingLoadId means no load is pending. The wait only counts
                    // while it matches the current loadSequence, so an id from an older load is
                    // ignored.
                    val waitingForLoad = pendingLoadId >= 0 && pendingLoadId == loadSequence
                    // While waiting, every key except BACK is swallowed, so Back stays usable
                    // during a load.
                    if (waitingForLoad && keyCode != KeyEvent.KEYCODE_BACK) return true
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            moveSelection(v, -1)
                            true
                        }

                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            moveSelection(v, 1)
                            true
                        }

                        // Left and right are consumed with no action, which keeps focus from
                        // leaving the item sideways.
                        KeyEvent.KEYCODE_DPAD_LEFT,
                        KeyEvent.KEYCODE_DPAD_RIGHT -> true

                        KeyEvent.KEYCODE_DPAD_CENTER,
                        KeyEvent.KEYCODE_ENTER -> {
                            // block key repeat hold to avoid repeated activations
                            if (event.repeatCount > 0) return true
                            // Views whose tag is not a FileModel return false so the key passes
                            // on.
                            val target = v.tag as? FileModel
                            if (target != null) {
                                onItemClick(target)
                                true
                            } else {
                                false
                            }
                        }

                        KeyEvent.KEYCODE_MENU -> {
                            val target = v.tag as? FileModel
                            // Same rule as the list-mode Menu key: directories, the parent-up
                            // entry and untagged views are not consumed.
                            if (target == null || target.isDirectory || target.isParentUp) return false
                            onOpenWith?.invoke(target)
                            true
                        }
                        else -> false
                    }
                }
            }
        }
    }
}
