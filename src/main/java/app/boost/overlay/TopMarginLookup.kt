/*
 * Gives the top position of a focus node. The override map is checked first, then the view's
 * margin, then the view's current top.
 */
package app.boost.overlay

import android.view.ViewGroup
import app.launcher.focus.FocusNavigator

class TopMarginLookup(
    private val marginOverrides: LinkedHashMap<String, Pair<Int, Int>>,
) : (FocusNavigator.Node) -> Int {
    override fun invoke(node: FocusNavigator.Node): Int {
        // The first value in each override pair is the top. The fallback to view.top applies only
        // when the layout params are not MarginLayoutParams.
        return marginOverrides[node.key]?.first
            ?: (node.view.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin
            ?: node.view.top
    }
}
