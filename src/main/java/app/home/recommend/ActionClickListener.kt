/*
 * Runs the given action on every click; both mode branches call it the same way.
 */
package app.home.recommend

import android.view.View

internal class ActionClickListener(val action: () -> Unit, val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> action()
            else -> {
                action()
            }
        }
    }
}
