/*
 * Scrolls the screen to the requested position, or to the fallback when the requested one is
 * negative.
 */
package app.dialog

import com.sydavex.launcher.ui.apps.AllAppsScreen

class ScrollToPositionTask2(
    private val screen: AllAppsScreen,
    private val requestedPosition: Int,
    private val fallbackPosition: Int,
) : Runnable {
    override fun run() = screen.scrollToPosition(requestedPosition.takeIf { it >= 0 } ?: fallbackPosition)
}
