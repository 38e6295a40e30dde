/*
 * Forwards a category string to HomeActions.rememberHomeReturnKey as a one-argument function
 * value.
 */
package com.sydavex.launcher.ui.home

class RememberReturnKeyReference(private val actions: HomeScreen.HomeActions) : (String) -> Unit {
    override fun invoke(category: String) {
        actions.onItemSelected(category)
    }
}
