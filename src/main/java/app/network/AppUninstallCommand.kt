/*
 * Describes one uninstall task by package name, app name and execMode.
 */
package app.network

data class AppUninstallCommand(
    val taskId: String,
    val packageName: String,
    val appName: String,
    val execMode: Int
)
