/*
 * Makes a single focusBannerSlot call for a stored position, and the mode decides whether the
 * position is clamped first.
 */
package app.dialog

import com.sydavex.launcher.ui.apps.AllAppsScreen

/**
 * Moves the focus of [AllAppsScreen] to a position. Modes 0 and 2 use the position as is,
 * the other modes clamp it to the last index.
 */
class ScrollRunnable(
    private val target: AllAppsScreen,
    private val position: Int,
    private val mode: Int,
) : Runnable {
    override fun run() {
        val pos = position
        when (mode) {
            0 -> target.focusBannerSlot(pos)
            // Example: with 3 slots, position 5 becomes 2, and with no slots every position of 0
            // or more becomes -1.
            1 -> { val maxIdx = target.itemCount() - 1; target.focusBannerSlot(if (pos > maxIdx) maxIdx else pos) }
            2 -> target.focusBannerSlot(pos)
            else -> { val maxIdx = target.itemCount() - 1; target.focusBannerSlot(if (pos > maxIdx) maxIdx else pos) }
        }
    }
}
