/*
 * Passes a tile's key event and its integer argument to the screen's handleTileDirection and
 * returns the result.
 */
package app.dialog

import android.view.KeyEvent
import com.sydavex.launcher.ui.apps.AllAppsScreen

class TileKeyHandler(
    private val receiver: AllAppsScreen,
) : (Any?, Any?) -> Any? {
    override fun invoke(position: Any?, event: Any?): Any? = receiver.handleTileDirection((position as Number).toInt(), event as KeyEvent)
}
