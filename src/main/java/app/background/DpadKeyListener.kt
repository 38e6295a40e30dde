/*
 * Routes D-pad and Enter key events for several unrelated screens through one View.OnKeyListener.
 * The kind picks the behaviour, and target and extra are cast to the types that kind expects. Most
 * branches act only on ACTION_DOWN and return true to consume the key, which keeps the framework's
 * default focus search from running; returning false hands the key back for normal handling. The
 * text-input and password branches also consume the matching ACTION_UP, so the release never
 * reaches the view's own key handling. The wallpaper branch reads screen.tabBar, which
 * FocusScaleListener writes when a card gains focus.
 */
package app.background

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.boost.overlay.FocusAnimator
import app.dialog.TextInputDialog
import app.upgrade2.UpgradeDialog
import app.wifi.connection.NetworkAddresses
import com.sydavex.launcher.ui.apps.AllAppsAdapter
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.home.ShortcutAdapter
import com.sydavex.launcher.ui.settings.WifiPasswordOverlay
import com.sydavex.launcher.ui.tools.WallpaperScreen
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushCardView

/**
 * D-pad 键盘监听器，用于各种对话框和组件的按键处理。
 */
class DpadKeyListener(
    val target: Any,
    val kind: Int,
    val extra: Any?
) : View.OnKeyListener {

    /**
     * Kind codes run from 0 to 6. Any other value falls to the final branch, which treats target
     * as a WifiPasswordOverlay and extra as an EditText.
     */
    companion object {
        const val KIND_WALLPAPER_SCREEN   = 0
        const val KIND_BUTTON_PAIR        = 1
        const val KIND_REMOTE_PUSH        = 2
        const val KIND_APP_TILE           = 3
        const val KIND_TEXT_INPUT         = 4
        const val KIND_UPGRADE_DIALOG     = 5
        const val KIND_SHORTCUT           = 6
    }

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // target and extra must match the kind. A mismatched pair throws ClassCastException on the
        // first key event, not when the listener is built.
        return when (kind) {
            KIND_WALLPAPER_SCREEN -> {
                val screen = target as WallpaperScreen
                val layout = extra as LinearLayout
                when {
                    // Only key-down events act here; releases return false and pass through
                    // unhandled.
                    event.action != KeyEvent.ACTION_DOWN -> false
                    keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
                        // 长按时每 4 次重复才移动一次焦点
                        if (event.repeatCount == 0 || event.repeatCount % 4 == 0) {
                            FocusAnimator.shiftFocus(layout, View.FOCUS_UP)
                        }
                        true
                    }
                    keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // screen.tabBar holds the last view recorded by FocusScaleListener. It is
                        // reused only while it is still attached and focusable; otherwise focus
                        // falls back to the first focusable view in thumbRow, then in
                        // remoteRow.
                        val lastFocused = screen.tabBar?.takeIf { it.isAttachedToWindow && it.isFocusable }
                        val next = lastFocused
                            ?: WallpaperScreen.firstFocusableChild(screen.thumbRow)
                            ?: WallpaperScreen.firstFocusableChild(screen.remoteRow)
                        // If all three candidates are null, the key is left unconsumed and the
                        // framework's own downward search runs.
                        if (next != null) {
                            next.requestFocus()
                            true
                        } else false
                    }
                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // This uses the same throttle as Up: repeatCount 0, 4 and 8 move focus,
                        // while repeats 1 to 3 are consumed without moving.
                        if (event.repeatCount == 0 || event.repeatCount % 4 == 0) {
                            FocusAnimator.shiftFocus(layout, View.FOCUS_LEFT)
                        }
                        true
                    }
                    keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (event.repeatCount == 0 || event.repeatCount % 4 == 0) {
                            FocusAnimator.shiftFocus(layout, View.FOCUS_RIGHT)
                        }
                        true
                    }
                    else -> false
                }
            }
            KIND_BUTTON_PAIR -> {
                val btnPrimary = target as TextView
                val btnHistory = extra as TextView
                when {
                    // Left always focuses target and Right always focuses extra, whichever of the
                    // two has focus now. Up and Down are not consumed.
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
                        btnPrimary.requestFocus(); true
                    }
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        btnHistory.requestFocus(); true
                    }
                    else -> false
                }
            }
            KIND_REMOTE_PUSH -> {
                val card = target as RemotePushCardView
                val segmentedFrame = extra as FrameLayout
                when {
                    event.action == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) -> {
                        val ip = NetworkAddresses.getIpAddress(card.context).trim()
                        if (ip.isEmpty() || ip == "—" || ip == "0.0.0.0" || ip == "127.0.0.1" || ip.startsWith("127.")) {
                            Toast.makeText(card.context, "当前无网络，无法推送文件", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(card.context, "请使用手机微信扫一扫或打开小程序", Toast.LENGTH_SHORT).show()
                        }
                        true
                    }
                    // navigateUpListener may be null. The key is consumed either way, so default
                    // search never moves focus up from the card.
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
                        card.onNavigateUpListener?.invoke(); true
                    }
                    // Down is swallowed, so focus cannot leave the card downward.
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> true
                    // Left moves focus to the segmented frame. Right is not matched here and falls
                    // through to default focus search.
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
                        segmentedFrame.requestFocus(); true
                    }
                    else -> false
                }
            }
            KIND_APP_TILE -> {
                val adapter = target as AllAppsAdapter
                val holder = extra as AllAppsAdapter.AppTileViewHolder
                val position = AllAppsAdapter.adapterPositionOrNull(holder)
                // A holder whose adapter position is unavailable leaves the key unhandled, as do
                // all non-down actions.
                if (position == null || event.action != KeyEvent.ACTION_DOWN) return false
                // When statusProvider reports false, the tile ignores keys entirely. Otherwise
                // groupProvider decides both the action and the return value for this position and
                // event.
                if (adapter.statusProvider() != true) return false
                adapter.groupProvider(position, event) == true
            }
            KIND_TEXT_INPUT -> {
                val dialog = target as TextInputDialog
                val editText = extra as TextInputDialog.HintEditText
                when {
                    // Confirm keys open the soft keyboard rather than submitting; Down is the key
                    // that calls confirm.
                    event.action == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) -> {
                        dialog.showKeyboard(); true
                    }
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        val cursorPos = editText.selectionStart
                        // Right advances the cursor one character until it reaches the end. For
                        // example, with five characters and the cursor at 5, nothing moves, yet
                        // the key is still consumed, so focus stays in the field.
                        if (cursorPos < (editText.text?.length ?: 0)) {
                            editText.setSelection(cursorPos + 1)
                        }
                        true
                    }
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
                        val cursorPos = editText.selectionStart
                        // Left stops at position 0 in the same way, consuming the key without
                        // leaving the field.
                        if (cursorPos > 0) editText.setSelection(cursorPos - 1)
                        true
                    }
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> {
                        dialog.confirm(); true
                    }
                    // Releases of the keys handled on key-down are consumed too. Up is not matched
                    // anywhere in this branch, so default navigation can still move focus out of
                    // the field upward.
                    event.action == KeyEvent.ACTION_UP &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) -> true
                    event.action == KeyEvent.ACTION_UP &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) -> true
                    else -> false
                }
            }
            KIND_UPGRADE_DIALOG -> {
                val dialog = target as UpgradeDialog
                val focusFrameView = extra as FocusOutlineFrame
                // Every action, releases included, goes to handleDpadKey with no button on the left
                // and the frame on the right, and its result decides whether the key is consumed.
                dialog.handleDpadKey(keyCode, event, leftBtn = null, rightBtn = focusFrameView)
            }
            KIND_SHORTCUT -> {
                val adapter = target as ShortcutAdapter
                val holder = extra as ShortcutAdapter.ShortcutViewHolder
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Only key-down reaches the adapter's key handler, whose boolean becomes the
                    // result. When holder.adapterPosition is NO_POSITION, the key is not consumed.
                    val position = holder.adapterPosition
                    if (position != RecyclerView.NO_POSITION) adapter.keyHandler.invoke(holder, keyCode, event)
                    else false
                } else false
            }
            else -> {
                // This branch mirrors the text-input branch. Confirm keys raise the keyboard, Left
                // and Right step the cursor within the text bounds, and releases of those keys are
                // consumed.
                val overlay = target as WifiPasswordOverlay
                val passwordInput = extra as EditText
                when {
                    event.action == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) -> {
                        overlay.showKeyboard(); true
                    }
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
                        val cursorPos = passwordInput.selectionStart
                        if (cursorPos > 0) passwordInput.setSelection(cursorPos - 1)
                        true
                    }
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        val cursorPos = passwordInput.selectionStart
                        if (cursorPos < (passwordInput.text?.length ?: 0)) {
                            passwordInput.setSelection(cursorPos + 1)
                        }
                        true
                    }
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Down moves focus straight to connectButton instead of submitting, unlike
                        // the text-input dialog.
                        overlay.connectButton.requestFocus(); true
                    }
                    event.action == KeyEvent.ACTION_UP &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) -> true
                    event.action == KeyEvent.ACTION_UP &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) -> true
                    else -> false
                }
            }
        }
    }
}
