/*
 * Forwards a slot index to HomeActions.openAppPicker as a function value.
 */
package com.sydavex.launcher.ui.home

class AppPickerReference(private val actions: HomeScreen.HomeActions) : (Int) -> Unit {
    override fun invoke(slot: Int) {
        actions.onShortcutSelected(slot)
    }
}
