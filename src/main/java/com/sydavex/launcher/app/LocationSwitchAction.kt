/*
 * Applies a picked location by storing the id, city and province in device info and showing a
 * province-plus-city confirmation. It re-enters home at the captured screen key only when the
 * controller is already on HOME.
 */
package com.sydavex.launcher.app

import com.sydavex.launcher.domain.LauncherScreen

internal class LocationSwitchAction(private val activity: LauncherActivity, private val screenKey: String) : (String, String, String) -> Unit {
    override fun invoke(locationId: String, cityName: String, provinceName: String) {
        activity.container.deviceInfo.setLocation(locationId, cityName, provinceName)
        activity.showToast("已切换到${provinceName}${cityName}")
        if (activity.controller.state.screen == LauncherScreen.HOME) {
            activity.controller.returnToHome(screenKey)
        }
    }
}
