/*
 * Routes D-pad keys for three screens by kind: 0 is a screensaver row, 1 is an OpenFileDialog
 * option, and anything else is a RemotePushCardView. In each case target and extra are cast to the
 * types that kind expects. Only key-down events are handled; up events return false so the default
 * dispatch sees them.
 */
package app.background

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import app.boost.overlay.FocusAnimator
import app.filebrowser.OpenFileDialog
import app.wifi.connection.NetworkAddresses
import com.sydavex.launcher.ui.tools.ScreensaverScreen
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushCardView

class KeyNavListener(val kind: Int, val target: KeyEvent.Callback, val extra: Any) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        when (kind) {
            0 -> {
                val screen = target as ScreensaverScreen
                val row = extra as LinearLayout
                if (event!!.action != 0) return false
                // Down first moves to the first focusable view in thumbnailRow, and falls back to
                // a throttled downward focus shift only if none exists.
                if (keyCode == 20) {
                    val firstCard = ScreensaverScreen.findFirstFocusable(screen.thumbnailRow)
                    if (firstCard != null) {
                        firstCard.requestFocus()
                        return true
                    }
                    // Held keys move focus only on the first press and on every fourth repeat:
                    // repeatCount 1 to 3 is swallowed and 4 moves. Returning true for swallowed
                    // repeats stops the system focus search from moving anyway.
                    if (event.repeatCount != 0 && event.repeatCount % 4 != 0) return true
                    FocusAnimator.shiftFocus(row, 130)
                    return true
                }
                if (keyCode == 19) {
                    if (event.repeatCount != 0 && event.repeatCount % 4 != 0) return true
                    FocusAnimator.shiftFocus(row, 33)
                    return true
                }
                if (keyCode == 22) {
                    if (event.repeatCount != 0 && event.repeatCount % 4 != 0) return true
                    FocusAnimator.shiftFocus(row, 66)
                    return true
                }
                if (keyCode == 21) {
                    if (event.repeatCount != 0 && event.repeatCount % 4 != 0) return true
                    FocusAnimator.shiftFocus(row, 17)
                    return true
                }
                return false
            }
            1 -> {
                val dialog = target as OpenFileDialog
                val target = extra as OpenFileDialog.OptionItem
                if (event!!.action != 0) return false
                // With no default checkbox, returning false lets normal focus search handle the
                // down key.
                if (keyCode == 20) {
                    val checkBox = dialog.defaultCheckBox
                    if (checkBox != null) {
                        checkBox.requestFocus()
                        return true
                    }
                    return false
                }
                // Center or Enter opens the option through onOptionClicked; other keys pass
                // through.
                if (keyCode != 23 && keyCode != 66) return false
                dialog.onOptionClicked(target)
                return true
            }
            else -> {
                val view = target as RemotePushCardView
                val inflateCard = extra as FrameLayout
                if (event!!.action != 0) return false
                if (keyCode == 19) {
                    view.onNavigateUpListener?.invoke()
                    return true
                }
                // Down is consumed with no action, so focus cannot leave the card downward.
                if (keyCode == 20) {
                    return true
                }
                if (keyCode == 22) {
                    inflateCard.requestFocus()
                    return true
                }
                if (keyCode == 23 || keyCode == 66) {
                    val ip = NetworkAddresses.getIpAddress(view.context).trim()
                    if (ip.isEmpty() || ip == "—" || ip == "0.0.0.0" || ip == "127.0.0.1" || ip.startsWith("127.")) {
                        Toast.makeText(view.context, "当前无网络，无法推送文件", 0).show()
                        return true
                    }
                    Toast.makeText(view.context, "服务运行中，请在电脑或手机浏览器中打开网址", 0).show()
                    return true
                }
                return false
            }
        }
    }
}
