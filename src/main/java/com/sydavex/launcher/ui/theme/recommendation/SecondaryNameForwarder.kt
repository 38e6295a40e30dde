/*
 * Sends a non-blank name to onFocusKey on the binder; a blank name is ignored.
 */
package com.sydavex.launcher.ui.theme.recommendation

internal class SecondaryNameForwarder(private val name: String, private val binder: HomeRecommendationBinder) : Function0<Unit> {
    override fun invoke() {
        if (name.isNotBlank()) binder.rememberFocusedKey(name)
    }
}
