/*
 * Stateless selector that returns the view held by a focus node.
 */
package app.launcher.focus

import android.view.View
import app.launcher.focus.FocusNavigator.FocusNode

internal object CandidateKeySelector : (FocusNode) -> View {
    override fun invoke(node: FocusNode): View = node.view
}
