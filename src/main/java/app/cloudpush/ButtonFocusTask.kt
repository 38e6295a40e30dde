/*
 * Runnable that requests focus on the given text view; every kind does the same thing.
 */
package app.cloudpush

import android.widget.TextView

class ButtonFocusTask(
    private val view: TextView,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> view.requestFocus()
            else -> view.requestFocus()
        }
    }
}
