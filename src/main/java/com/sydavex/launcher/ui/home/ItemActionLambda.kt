/*
 * Jumps the launcher to the slot index captured when this function was built.
 */
package com.sydavex.launcher.ui.home

class ItemActionLambda(val screen: HomeScreen, val index: Int) : Function0<Unit> {
    override fun invoke() { screen.launcherActions.onSlotVisible(index) }
}
