/*
 * Takes a result callback and passes it unchanged to the listener's prepareBoost.
 */
package com.sydavex.launcher.ui.settings

import app.boost.BoostPreparation

class PrepareCleanReference(private val listener: LauncherSettingsScreen.SettingsActionListener) :
    Function1<(BoostPreparation) -> Unit, Unit> {
    override fun invoke(callback: (BoostPreparation) -> Unit) = listener.prepareBoost(callback)
}
