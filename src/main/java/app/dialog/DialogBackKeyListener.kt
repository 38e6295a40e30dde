/*
 * Consumes the key-down of dismiss keys for five dialog types, chosen by mode. Each mode casts
 * target to its matching class, so the mode must agree with the object passed in. Only ACTION_DOWN
 * is handled; the matching key-up returns false and goes on to default handling.
 */
package app.dialog

import android.content.DialogInterface
import android.view.KeyEvent
import app.boost.overlay.ActionMenuDialog
import app.upgrade2.UpgradeDialog
import com.sydavex.launcher.ui.home.WeatherCityPickerDialog

class DialogBackKeyListener(
    private val target: Any,
    private val mode: Int,
) : DialogInterface.OnKeyListener {
    override fun onKey(dialogInterface: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        when (mode) {
            0 -> {
                val dialog = target as AppGroupDialog
                // The group dialog also closes on Escape, while the other modes accept Menu
                // instead.
                val back = keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE
                return if (event.action == KeyEvent.ACTION_DOWN && back) {
                    dialog.dismiss()
                    true
                } else {
                    false
                }
            }
            1 -> {
                val dialog = target as AnchoredActionDialog
                return if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) &&
                    event.action == KeyEvent.ACTION_DOWN
                ) {
                    dialog.dismiss()
                    true
                } else {
                    false
                }
            }
            2 -> {
                val dialog = target as UpgradeDialog
                // Back is always consumed; it only closes the dialog when the upgrade is optional and idle
                return if (keyCode == KeyEvent.KEYCODE_BACK &&
                    event.action == KeyEvent.ACTION_DOWN
                ) {
                    // A mandatory upgrade, or one in progress, keeps the dialog open; otherwise
                    // the dialog is dismissed and then its callback is run, in that order.
                    if (!dialog.upgrade.forceUpdate && !dialog.busy) {
                        dialog.dismiss()
                        dialog.callback?.invoke()
                    }
                    // Returning true even when nothing was closed stops the system's default Back
                    // handling from dismissing the dialog.
                    true
                } else {
                    false
                }
            }
            3 -> {
                val dialog = target as ActionMenuDialog
                return if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) &&
                    event.action == KeyEvent.ACTION_DOWN
                ) {
                    dialog.dismiss()
                    true
                } else {
                    false
                }
            }
            else -> {
                // Any mode above 3 falls here and expects a WeatherCityPickerDialog.
                val dialog = target as WeatherCityPickerDialog
                return if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) &&
                    event.action == KeyEvent.ACTION_DOWN
                ) {
                    dialog.dismiss()
                    true
                } else {
                    false
                }
            }
        }
    }
}
