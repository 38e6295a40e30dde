/*
 * Tap action for the settings overlay on touch devices: a quick tap where no view of the overlay
 * takes clicks counts as back, so it steps out of the open page or closes settings.
 */
package com.sydavex.launcher.app

class LauncherTapListener(private val activity: LauncherActivity) : () -> Unit {
    override fun invoke() {
        activity.onBackPressed()
    }
}
