/*
 * Gives the left position of a focus node. The override map is checked first, then the view's
 * margin, then the view's current left.
 */
package app.boost.overlay

import android.view.ViewGroup
import app.launcher.focus.FocusNavigator

class LeftMarginLookup(
    private val marginOverrides: LinkedHashMap<String, Pair<Int, Int>>,
) : (FocusNavigator.Node) -> Int {
    override fun invoke(node: FocusNavigator.Node): Int {
        // The second value in each override pair is the left. Without MarginLayoutParams,
        // view.left is used instead.
        return marginOverrides[node.key]?.second
            ?: (node.view.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin
            ?: node.view.left
    }
}
