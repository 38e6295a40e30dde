/*
 * Passes a non-blank name on to the binder's onFocusKey; a blank name does nothing.
 */
package com.sydavex.launcher.ui.theme.recommendation

internal class SecondaryNameAction(private val name: String, private val binder: HomeRecommendationBinder) : Function0<Unit> {
    override fun invoke() {
        if (name.isNotBlank()) binder.rememberFocusedKey(name)
    }
}
