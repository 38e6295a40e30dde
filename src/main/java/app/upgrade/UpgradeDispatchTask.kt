/*
 * Runnable that routes one upgrade result: with an upgrade it goes to the coordinator's
 * showUpgradeDialog, otherwise a toast appears only for a user-requested check; onFinished then
 * runs with the same info.
 */
package app.upgrade

import android.app.Activity
import app.ui.misc.ToastHelper

/**
 * Hands a fetched [AppUpgradeInfo] to the [AppUpgradeCoordinator]: shows the
 * upgrade prompt, or a "latest version" toast when requested, then notifies
 * [onFinished].
 */
class UpgradeDispatchTask(
    private val upgrade: AppUpgradeInfo,
    private val coordinator: AppUpgradeCoordinator,
    private val activity: Activity?,
    private val notifyIfLatest: Boolean,
    private val onFinished: ((AppUpgradeInfo) -> Unit)?
) : Runnable {

    override fun run() {
        if (upgrade.hasUpgrade) {
            coordinator.showUpgradeDialog(upgrade, activity, notifyIfLatest)
        } else {
            if (notifyIfLatest) {
                ToastHelper.show(coordinator.context, "当前已是最新版本 (v1.0.4)")
            }
        }
        // Runs on both branches, even when showUpgradeDialog skipped or deferred the prompt.
        if (onFinished != null) {
            onFinished.invoke(upgrade)
        }
    }
}
