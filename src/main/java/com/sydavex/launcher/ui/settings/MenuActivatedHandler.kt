/*
 * Reacts to a settings menu item being activated by recording it as the default destination, then
 * either expanding a pinned destination inside the settings screen or handing an unpinned one to
 * the app callbacks or the activity's screen controller. The network item is first checked against
 * connectivity and may become a scan request instead.
 */
package com.sydavex.launcher.ui.settings

import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.LauncherScreen
import app.wifi.connection.NetworkInfoProvider
import app.wifi.connection.WifiEnabler

class MenuActivatedHandler(
    private val screen: LauncherSettingsScreen
) : (SettingsDestination) -> Unit {

    override fun invoke(destination: SettingsDestination) {
        screen.apnDestination = destination
        val callbacks = screen.appCallbacks
        // enableWifi is called on every network activation, even when a connection already exists.
        if (destination == SettingsDestination.NETWORK) {
            val netConnected = NetworkInfoProvider.isEthernetConnected(screen.context)
            val wifiEnabled = WifiEnabler.enableWifi(screen.context)
            // With no connection at all, a scan is requested instead of opening the page.
            if (!netConnected && !wifiEnabled) {
                callbacks.onScanRequested()
                return
            }
        }
        if (SettingsSidebar.MenuItems.isPinned(destination)) {
            screen.expandToDestination(destination)
        } else when (destination) {
            SettingsDestination.SYSTEM -> callbacks.onSettingsEntryMissing()
            SettingsDestination.THEME_CENTER -> {
                // The flag is set before showScreen so it is already in place when the screen
                // switches.
                val activity = screen.context as LauncherActivity
                activity.hasOverlay = true
                activity.controller.showScreen(LauncherScreen.THEME)
            }
            SettingsDestination.ABOUT -> {
                val activity = screen.context as LauncherActivity
                activity.openAboutSettings = true
                activity.controller.showScreen(LauncherScreen.ABOUT)
            }
            else -> {}
        }
    }
}
