/*
 * Takes a result callback and passes it unchanged to the listener's executeBoost.
 */
package com.sydavex.launcher.ui.settings

import app.boost.BoostResult

class ConfirmCleanReference(private val listener: LauncherSettingsScreen.SettingsActionListener) :
    Function1<(BoostResult) -> Unit, Unit> {
    override fun invoke(callback: (BoostResult) -> Unit) = listener.executeBoost(callback)
}
