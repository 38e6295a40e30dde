/*
 * Forwards a category string to HomeActions.restoreHomeReturnFocus as a one-argument function
 * value.
 */
package com.sydavex.launcher.ui.home

class RestoreReturnFocusReference(private val actions: HomeScreen.HomeActions) : (String) -> Unit {
    override fun invoke(category: String) {
        actions.onRestoreFocus(category)
    }
}
