/*
 * Work posted to the launcher activity's window. Kind 13 (the only one in use) starts the boot
 * reveal: the boot splash for the given marquee config is shown as the activity's dialog; its
 * show marks the boot as done, and its end (DismissHandler kind 1) ends the boot cover and reloads the banner.
 */
package helpers

import app.boost.overlay.SplashDialog
import app.desktop.DesktopMarqueeSnapshot
import app.filebrowser.DismissHandler
import app.launcher.callbacks.DialogShowListener
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.app.ReloadDesktopAction

class ActivityRunnable(
    private val activity: LauncherActivity,
    private val kind: Int,
    private val payload: Any
) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        val dialog = SplashDialog(activity, payload as DesktopMarqueeSnapshot, ReloadDesktopAction(activity))
        dialog.setOnShowListener(DialogShowListener(0, activity))
        dialog.setOnDismissListener(DismissHandler(1, activity))
        activity.activeDialog = dialog
        dialog.show()
    }
}
