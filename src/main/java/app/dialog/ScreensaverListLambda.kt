/*
 * A callback with two modes. Mode 0 takes a position and moves the group dialog's focus there
 * unless it equals index. Mode 1 takes a list and posts a PostedAction, carrying the list and
 * index, onto the screensaver view.
 */
package app.dialog

import app.background.PostedAction
import com.sydavex.launcher.ui.screensaver.ScreensaverView

class ScreensaverListLambda private constructor(
    private val mode: Int,
    private val index: Int,
    private val target: Any,
) : (Any?) -> Unit {
    constructor(index: Int, owner: AppGroupDialog) : this(0, index, owner)
    constructor(view: ScreensaverView, index: Int) : this(1, index, view)

    override fun invoke(value: Any?) {
        when (mode) {
            0 -> {
                val position = (value as Number).toInt()
                if (position != index) {
                    (target as AppGroupDialog).focusItem(position)
                }
            }
            else -> {
                // Posting defers the work to the view's message queue.
                val sources = value as List<*>
                (target as ScreensaverView).post(PostedAction(target, index, sources))
            }
        }
    }
}
