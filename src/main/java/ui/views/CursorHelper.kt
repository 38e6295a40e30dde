/*
 * API 29 system-bar setting for the immersive launcher window: no contrast scrim behind the
 * status bar.
 */
package ui.views

import android.os.Build
import android.view.Window
import androidx.annotation.RequiresApi

object CursorHelper {
    @RequiresApi(Build.VERSION_CODES.Q)
    fun apply(window: Window) {
        window.isStatusBarContrastEnforced = false
    }
}
