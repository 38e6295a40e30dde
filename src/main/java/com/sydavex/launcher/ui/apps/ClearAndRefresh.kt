/*
 * Clears the screen's active popup and moves focus back to the stored index.
 */
package com.sydavex.launcher.ui.apps

class ClearAndRefresh(
    private val index: Int,
    private val screen: AllAppsScreen
) : () -> Unit {

    override fun invoke() {
        val allApps = screen
        allApps.confirmDialog = null
        allApps.focusBannerSlot(index)
    }
}
