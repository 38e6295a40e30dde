/*
 * Candidate filter that rejects the anchor node itself, compared by identity, and keeps any other
 * node whose view FocusNavigator.isReachable accepts.
 */
package app.launcher.focus

import app.launcher.focus.FocusNavigator.Node as FocusNode

internal class NotSameZoneFilter(
    private val anchor: FocusNode,
    private val owner: FocusNavigator
) : (FocusNode) -> Boolean {
    override fun invoke(node: FocusNode): Boolean {
        if (node === anchor) return false
        return FocusNavigator.isReachable(node.view)
    }
}
