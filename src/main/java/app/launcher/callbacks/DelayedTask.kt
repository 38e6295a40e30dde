/*
 * Runnable for StartupUseCase. Mode 0 stops it; any other mode runs an update check if a checker
 * exists, syncs the weather city list (unforced), and runs a TaskRunnable on hotModules' executor.
 */
package app.launcher.callbacks

import app.tasks.TaskRunnable

internal class DelayedTask(
    private val owner: StartupUseCase,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> owner.stop()
            else -> {
                owner.upgradeCoordinator?.checkForUpdates(null, false)
                owner.weatherRepository.syncCities(false)
                owner.hotModules.executor.execute(TaskRunnable(18, owner.hotModules))
            }
        }
    }
}
