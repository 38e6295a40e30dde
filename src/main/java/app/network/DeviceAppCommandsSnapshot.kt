/*
 * Groups the pending app install commands and uninstall commands into two lists.
 */
package app.network

data class DeviceAppCommandsSnapshot(
    val installList: List<AppInstallCommand>,
    val uninstallList: List<AppUninstallCommand>,
)
