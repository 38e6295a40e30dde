/*
 * Candidate filter for a directional move from an anchor node that accepts every candidate except
 * in the two cases checked below.
 */
package app.launcher.focus

import android.view.View
import app.launcher.focus.FocusNavigator.Node as FocusNode

internal class DirectionFilter(
    private val owner: FocusNavigator,
    private val anchor: FocusNode,
    private val direction: Int,
    private val wrap: Boolean
) : (FocusNode) -> Boolean {
    override fun invoke(candidate: FocusNode): Boolean {
        val anchorZone = anchor.zone
        val anchorKey = anchor.key
        val anchorIsTopRow = FocusNavigator.isTopControlRow(anchorZone, anchorKey)
        val nodeKey = candidate.key
        val nodeZone = candidate.zone
        val nodeIsTopRow = FocusNavigator.isTopControlRow(nodeZone, nodeKey)

        // From a top-row anchor, left and right moves stay on the top row, so every non-top-row
        // candidate is rejected.
        if (anchorIsTopRow && (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) && !nodeIsTopRow) {
            return false
        }
        // From an app-slot anchor moving up, top-row candidates are rejected only when wrap is
        // set; without wrap they pass.
        if (FocusNavigator.isAppSlot(anchorZone, anchorKey) && direction == View.FOCUS_UP && wrap) {
            if (nodeIsTopRow) return false
        }
        return true
    }
}
