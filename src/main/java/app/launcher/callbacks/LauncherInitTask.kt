/*
 * Runs one launcher setup step chosen by kind: kind 0 starts background initialization of the
 * given application, and any other value initializes its container.
 */
package app.launcher.callbacks

import com.sydavex.launcher.app.LauncherApplication

class LauncherInitTask(
    val application: LauncherApplication,
    val kind: Int
) : Runnable {
    override fun run() {
            when(kind) {
                0 -> {
                    LauncherApplication.DEFAULT_MODE
                    this.application.startBackgroundInit()
                }
                else -> LauncherApplication.initializeContainer(this.application)
            }
    }

}
