/*
 * API 30 window-insets settings for the immersive launcher window: content is laid out behind the
 * system bars, and hidden bars come back only briefly on a swipe.
 */
package insets

import android.os.Build
import android.view.Window
import android.view.WindowInsetsController
import androidx.annotation.RequiresApi

object InsetsHelper {
    @RequiresApi(Build.VERSION_CODES.R)
    fun prepareWindow(window: Window) {
        window.setDecorFitsSystemWindows(false)
    }

    @RequiresApi(Build.VERSION_CODES.R)
    fun applyBehavior(controller: WindowInsetsController) {
        controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
