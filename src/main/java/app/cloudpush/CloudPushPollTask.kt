/*
 * Runnable for the cloud-push worker's poll loop and its failure reports, with the branch chosen
 * by actionType. Case 0 is one poll tick: it stops once the worker is no longer running and waits
 * while an earlier poll is still marked paused. Otherwise it reads the device identity and hands a
 * DispatchRunnable to the worker's executor. The other cases show the same message on the progress
 * banner when one exists, and the last one also shows a toast.
 */
package app.cloudpush

import app.tasks.DispatchRunnable
import app.ui.misc.ToastHelper
import com.sydavex.launcher.app.LauncherApplication
import com.sydavex.launcher.core.log.Logger

class CloudPushPollTask(
    private val target: CloudPushTaskWorker,
    private val actionType: Int
) : Runnable {

    override fun run() {
        when (actionType) {
            CUSTOM_ACTION -> {
                val ownerWorker = target
                if (!ownerWorker.running) return

                if (!ownerWorker.paused) {
                    // A context that is not a LauncherApplication, or a missing container, yields
                    // null here and leaves both ids empty.
                    val taskKey = (ownerWorker.context.applicationContext as? LauncherApplication)
                        ?.container
                        ?.itemRepository
                        ?.getIdentity()
                    val deviceId = taskKey?.deviceId.orEmpty()
                    val deviceSn = taskKey?.deviceSn.orEmpty()
                    // With no identity at all, the poll is skipped and retried after 4 s rather
                    // than sent empty.
                    if (deviceId.isBlank() && deviceSn.isBlank()) {
                        Logger.w("CloudPushTaskWorker", "Skipping poll because both deviceId and deviceSn are blank")
                        ownerWorker.scheduleNext(4000L)
                        return
                    }

                    Logger.d(
                        "CloudPushTaskWorker",
                        "Polling push tasks for deviceId=$deviceId, deviceSn=$deviceSn (card1=${ownerWorker.card1Mode}, card2=${ownerWorker.card2Mode})"
                    )
                    // Set before dispatch so that ticks arriving while this request runs take the
                    // 3.5 s retry branch instead of starting a second poll.
                    ownerWorker.paused = true
                    ownerWorker.bgExecutor.execute(DispatchRunnable(deviceId, deviceSn, ownerWorker, 1))
                } else {
                    ownerWorker.scheduleNext(3500L)
                }
            }

            1 -> {
                val progressBanner = target.progressBanner
                if (progressBanner != null) {
                    progressBanner.showMessage("\u4f20\u8f93\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5")
                }
            }

            2 -> {
                val progressBanner = target.progressBanner
                if (progressBanner != null) {
                    progressBanner.showMessage("\u4f20\u8f93\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5")
                }
            }

            else -> {
                val progressBanner = target.progressBanner
                if (progressBanner != null) {
                    progressBanner.showMessage("\u4f20\u8f93\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5")
                }
                // Only this branch adds a toast beside the banner message, and the toast shows
                // even when no banner exists.
                ToastHelper.show(
                    target.context,
                    "\u5c4f\u4fdd\u6700\u591a\u652f\u6301\u4e0a\u4f2020\u5f20\uff0c\u8bf7\u5148\u5728\u7535\u89c6\u7aef\u5220\u9664\u90e8\u5206\u5c4f\u4fdd"
                )
            }
        }
    }
}

private const val CUSTOM_ACTION = 0
