/*
 * Predicate that matches focus nodes whose zone is exactly "TOP_BAR".
 */
package app.launcher.focus

import app.launcher.focus.FocusNavigator.Node as FocusNode

internal class TopBarPredicate : (FocusNode) -> Boolean {
    override fun invoke(node: FocusNode): Boolean = node.zone == "TOP_BAR"
}
