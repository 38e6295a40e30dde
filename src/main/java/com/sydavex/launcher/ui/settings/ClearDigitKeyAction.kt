/*
 * Unbinds the app from one digit key, rebuilds the direct-launch rows, moves focus to the first
 * row and reports the change through onWifiSelected.
 */
package com.sydavex.launcher.ui.settings

class ClearDigitKeyAction(
    private val screen: LauncherSettingsScreen,
    private val keyIndex: Int
) : () -> Unit {
    override fun invoke() {
        screen.preferences.removeAppDirect(keyIndex)
        screen.appDirectPanel?.rebuildRows()
        screen.appDirectPanel?.focusFirstRow()
        screen.appCallbacks.onWifiSelected("已清除数字键 $keyIndex")
    }
}
