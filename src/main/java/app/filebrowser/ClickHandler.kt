/*
 * Adapts a no-argument lambda to a click listener. Every value of kind, including unknown ones,
 * just runs action.
 */
package app.filebrowser

import android.view.View

class ClickHandler(val action: () -> Unit, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> action()
            1 -> action()
            2 -> action()
            3 -> action()
            4 -> action()
            else -> action()
        }
    }
}
