/*
 * Does the same focus handling as KeyHandledLambda, but the key is fixed at construction, so the
 * function takes no arguments.
 */
package com.sydavex.launcher.ui.home

class RememberKeyLambda(val screen: HomeScreen, val key: String) : Function0<Unit> {
    override fun invoke() { screen.prepareFocusChange(); screen.launcherActions.onFocusChanged(key); if (!HomeScreen.keepsFocusState(key)) screen.updateFocusState(true) }
}
