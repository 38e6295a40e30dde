/*
 * Writes each progress tick into the shared downloadStates map and posts the change.
 */
package app.install

import app.install.AppDownloadCoordinator.DownloadState
import com.sydavex.launcher.platform.download.AppDownloadSurface

/**
 * 下载进度回调：仅更新 [DownloadState]，已处于安装中时不覆盖。
 */
class DownloadProgressAction(
    private val packageName: String,
    private val surface: AppDownloadSurface,
    private val defaultTitle: String
) : (Int) -> Unit {

    override fun invoke(progress: Int) {
        val states = AppDownloadCoordinator.downloadStates
        val current = states[packageName]
        // Once a package is marked installing, a late tick such as 80 would revert it to
        // downloading, so the tick is dropped.
        if (current?.isInstalling == true) return
        val surfaceResolved = current?.surface ?: surface
        val slotIdResolved = current?.slotId ?: defaultTitle
        val newState = DownloadState(packageName, progress, false, surfaceResolved, slotIdResolved)
        states[packageName] = newState
        AppDownloadCoordinator.postStateChange(packageName, newState)
    }
}
