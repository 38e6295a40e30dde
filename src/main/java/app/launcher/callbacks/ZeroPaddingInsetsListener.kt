/*
 * Removes all padding from the view and returns WindowInsets.CONSUMED so the insets are not passed
 * on.
 */
package app.launcher.callbacks

import android.view.View
import android.view.WindowInsets

internal class ZeroPaddingInsetsListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        v.setPadding(0, 0, 0, 0)
        return WindowInsets.CONSUMED
    }
}
