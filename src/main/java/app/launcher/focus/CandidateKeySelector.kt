/*
 * Stateless selector that returns the view held by a focus node.
 */
package app.launcher.focus

import android.view.View
import app.launcher.focus.FocusNavigator.Node as FocusNode

internal object CandidateKeySelector : (FocusNode) -> View {
    override fun invoke(node: FocusNode): View = node.view
}
