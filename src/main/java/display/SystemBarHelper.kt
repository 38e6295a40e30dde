/*
 * API 29 system-bar setting for the immersive launcher window: no contrast scrim behind the
 * navigation bar.
 */
package display

import android.os.Build
import android.view.Window
import androidx.annotation.RequiresApi

object SystemBarHelper {
    @RequiresApi(Build.VERSION_CODES.Q)
    fun apply(window: Window) {
        window.isNavigationBarContrastEnforced = false
    }
}
