/*
 * Finishes the USB alert activity when its dialog is cancelled, unless the activity is already
 * finishing.
 */
package app.boost.overlay

import android.content.DialogInterface
import com.sydavex.launcher.ui.home.UsbInsertAlertActivity

class UsbInsertCancelListener(
    private val activity: UsbInsertAlertActivity,
) : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface?) {
        if (!activity.isFinishing) {
            activity.finish()
        }
    }
}
