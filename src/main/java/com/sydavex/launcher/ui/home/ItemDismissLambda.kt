/*
 * Restores focus to the slot index captured at construction, through launcherActions.
 */
package com.sydavex.launcher.ui.home

class ItemDismissLambda(val screen: HomeScreen, val index: Int) : Function0<Unit> {
    override fun invoke() { screen.launcherActions.restoreFocusAfterDownload(index) }
}
