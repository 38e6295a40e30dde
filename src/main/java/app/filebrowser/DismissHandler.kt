/*
 * One dismiss listener serves several dialogs and screens. The value of kind picks the branch, and
 * target is cast to the type that branch expects, so a mismatched pair throws ClassCastException
 * when the dialog closes. Each branch tears down or restores its owner's state after the dialog
 * goes away.
 */
package app.filebrowser

import android.content.DialogInterface
import app.dialog.AnchoredActionDialog
import app.dialog.AppGroupDialog
import app.boost.overlay.ActionMenuDialog
import app.boost.overlay.BoostProgressDialog
import app.wallpaper.FileOpener2 as DispatchRunnable
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.ui.home.UsbInsertAlertActivity
import com.sydavex.launcher.ui.home.WeatherCityPickerDialog

class DismissHandler(val kind: Int, val target: Any) : DialogInterface.OnDismissListener {
    override fun onDismiss(d: DialogInterface?) {
        when (kind) {
            0 -> (target as OpenFileDialog).onDismissed?.invoke()
            1 -> (target as LauncherActivity).run {
                dialogHidden = false; activeDialog = null
                bootDone = true; dismissBootCover()
                container.statsReporter.showDeferredUpgrade(this)
                refreshBanner()
                resetScreensaverPending()
            }
            // The host dialog is dismissed before the owner's own dismissal request runs.
            2 -> { (target as AppGroupDialog).hostDialog?.dismiss(); target.onDismiss?.invoke() }
            3 -> (target as AnchoredActionDialog).action()
            4 -> (target as BoostProgressDialog).run {
                done = true; iconAnimator?.cancel(); iconAnimator = null
                pulseAnimator?.cancel(); pulseAnimator = null
            }
            5 -> (target as ActionMenuDialog).run {
                if (!dismissOnTouch) {
                    // The runnable is queued on the anchor view and runs later, after callback has
                    // already run synchronously below.
                    anchor.post(DispatchRunnable(18, this))
                    callback()
                }
            }
            6 -> (target as UsbInsertAlertActivity).run {
                // Calling finish is skipped when the activity is already finishing.
                if (!isFinishing) finish()
            }
            else -> {
                val dialog = target as WeatherCityPickerDialog
                dialog.onDismissRequested()
            }
        }
    }
}
