/*
 * Window set-up shared by the full-screen launcher dialogs: a transparent, undimmed window laid
 * out over the whole screen, and a dimmed backdrop under the dialog's root.
 */
package app.ui.misc

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager

object DialogChrome {
    fun applyWindowStyle(window: Window?) {
        window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        window.attributes = window.attributes.apply { dimAmount = 0.0f }
    }

    /** Dims everything behind the dialog's panel; the root fills the design surface. */
    fun setupDialogBackground(@Suppress("UNUSED_PARAMETER") dialog: Dialog, root: View) {
        root.setBackgroundColor(Color.argb(165, 0, 0, 0))
    }
}
