/*
 * Sends a non-blank name to onFocusRequested on the binder; a blank name is ignored.
 */
package com.sydavex.launcher.ui.theme.recommendation

internal class PrimaryNameForwarder(private val name: String, private val binder: HomeRecommendationBinder) : Function0<Unit> {
    override fun invoke() {
        if (name.isNotBlank()) binder.requestKeyFocus(name)
    }
}
