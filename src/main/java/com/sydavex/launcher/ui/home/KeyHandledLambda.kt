/*
 * Handles a focus key. It prepares the change and reports the key to launcherActions. It then
 * refreshes the focus state unless HomeScreen.keepsFocusState exempts that key.
 */
package com.sydavex.launcher.ui.home

class KeyHandledLambda(val screen: HomeScreen) : (String) -> Unit {
    override fun invoke(key: String) {
        screen.prepareFocusChange()
        screen.launcherActions.onFocusChanged(key)
        if (!HomeScreen.keepsFocusState(key)) screen.updateFocusState(true)
    }
}
