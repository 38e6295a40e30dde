/*
 * Forgets a saved network by SSID through the screen's Wi‑Fi controller. On success, it reports
 * the SSID and calls applyPendingWifi. On failure, it says so and opens the system network
 * settings.
 */
package com.sydavex.launcher.ui.settings

import app.wifi.connection.WifiAccessPoint

class ForgetSavedNetworkLambda(
    private val screen: LauncherSettingsScreen,
    private val accessPoint: WifiAccessPoint,
) : Function0<Unit> {
    override fun invoke() {
        if (screen.wifiController.forgetNetwork(accessPoint.ssid)) {
            screen.appCallbacks.onWifiSelected("已取消保存网络 ${accessPoint.ssid}")
            screen.applyPendingWifi()
        } else {
            screen.appCallbacks.onWifiSelected("无法取消保存，请使用系统网络设置")
            screen.appCallbacks.onScanRequested()
        }
    }
}
