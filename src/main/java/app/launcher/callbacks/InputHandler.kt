/*
 * Holds two small jobs of the launcher activity. Built with the activity, it reports how an
 * uninstall ended (a toast, then the app list is reloaded). Built with the three navigation
 * callbacks, it sees each key before the views: the remote's SETTINGS key opens the settings,
 * ESCAPE goes back like BACK, and every other key is offered to dispatchKey first. BACK and MENU
 * are left to the views, so a focused slot still gets its menu.
 */
package app.launcher.callbacks

import android.view.KeyEvent
import app.ui.misc.ToastHelper
import com.sydavex.launcher.app.LauncherActivity

class InputHandler private constructor(
    private val activity: LauncherActivity?,
    private val navigateBack: (() -> Unit)?,
    private val dispatchKey: ((KeyEvent) -> Boolean)?,
    private val openSettings: (() -> Unit)?
) {
    constructor(activity: LauncherActivity) : this(activity, null, null, null)

    constructor(
        navigateBack: () -> Unit,
        dispatchKey: (KeyEvent) -> Boolean,
        openSettings: () -> Unit
    ) : this(null, navigateBack, dispatchKey, openSettings)

    /**
     * Returns true when the key was handled. ESCAPE acts on key-up only, so a cancelled press does
     * nothing, and SETTINGS on its first key-down, as the screens that take it before do; the other
     * half of each press is consumed as well.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        val back = navigateBack ?: return false
        return when (event.keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU -> false
            KeyEvent.KEYCODE_ESCAPE -> {
                if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) back()
                true
            }
            KeyEvent.KEYCODE_SETTINGS -> {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) openSettings?.invoke()
                true
            }
            else -> dispatchKey?.invoke(event) ?: false
        }
    }

    fun showMessage(message: String) {
        val host = activity ?: return
        if (message.isNotBlank() && !host.isFinishing) ToastHelper.show(host, message)
    }

    /** Reloads the installed apps, so a removed package leaves the grid and the shortcut bar. */
    fun onAppsChanged() {
        activity?.controller?.refreshApps()
    }

    /** A refused uninstall changes nothing, so focus simply stays where it was. */
    fun onUninstallRejected() {
        activity?.window?.decorView?.findFocus()?.requestFocus()
    }

    /** Receives the result text of a silent uninstall started by a remote command. */
    fun onSilentUninstallCompleted(message: String) {
        showMessage(message)
        onAppsChanged()
    }
}
