/*
 * Takes a Unit callback and passes it unchanged to the listener's prepareClean.
 */
package com.sydavex.launcher.ui.settings

class PrepareCleanReference(private val listener: LauncherSettingsScreen.SettingsActionListener) :
    Function1<Function1<Unit, Unit>, Unit> {
    override fun invoke(callback: Function1<Unit, Unit>) = listener.prepareClean(callback)
}
