/*
 * Turns a focus candidate into a pair of the node and a distance score measured from the origin
 * point for one move direction, or null if the candidate does not lie that way.
 */
package app.launcher.focus

import android.view.View
import app.launcher.focus.FocusNavigator.Node as FocusNode
import kotlin.math.abs

internal class CandidateScorer(
    private val owner: FocusNavigator,
    private val originX: Float,
    private val originY: Float,
    private val direction: Int
) : (FocusNode) -> Pair<FocusNode, Float>? {
    override fun invoke(candidate: FocusNode): Pair<FocusNode, Float>? {
        val center = owner.getCenterInRoot(candidate.view)
        val dx = center.first - originX
        val dy = center.second - originY

        // A candidate counts only if its center lies more than 4 px past the origin in the move
        // direction; any direction other than the four FOCUS_ constants yields null for every
        // candidate.
        val inDirection = when (direction) {
            View.FOCUS_LEFT -> dx < -4f
            View.FOCUS_RIGHT -> dx > 4f
            View.FOCUS_UP -> dy < -4f
            View.FOCUS_DOWN -> dy > 4f
            else -> false
        }
        if (!inDirection) return null

        val primary = if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) abs(dx) else abs(dy)
        val secondary = if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) abs(dy) else abs(dx)
        // Sideways offset weighs 2.15 times the distance along the move. For example, moving right
        // with dx = 100 and dy = 30 gives 100 + 30 × 2.15 = 164.5, while dx = 3 gives null.
        val score = primary + secondary * 2.15f
        return candidate to score
    }
}
