/*
 * Passes a non-blank name on to the binder's onFocusRequested; a blank name does nothing.
 */
package com.sydavex.launcher.ui.theme.recommendation

internal class PrimaryNameAction(private val name: String, private val binder: HomeRecommendationBinder) : Function0<Unit> {
    override fun invoke() {
        if (name.isNotBlank()) binder.requestKeyFocus(name)
    }
}
