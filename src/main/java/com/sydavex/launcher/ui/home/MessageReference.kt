/*
 * Passes a text string to HomeActions.message through a one-argument function value.
 */
package com.sydavex.launcher.ui.home

class MessageReference(private val actions: HomeScreen.HomeActions) : (String) -> Unit {
    override fun invoke(text: String) {
        actions.onTextSubmitted(text)
    }
}
