/*
 * Runnable on the cloud-push worker whose actionType chooses between reporting a failure on the
 * progress banner, optionally with a toast, and rearming the poll loop.
 */
package app.cloudpush

import app.ui.misc.ToastHelper

class BannerRetryTask(
    private val target: CloudPushTaskWorker,
    private val actionType: Int
) : Runnable {

    override fun run() {
        when (actionType) {
            CUSTOM_ACTION -> {
                val progressBanner = target.progressBanner
                if (progressBanner != null) {
                    progressBanner.showMessage("\u4f20\u8f93\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5")
                }
            }

            1 -> {
                val ownerWorker = target
                // A worker stopped in the meantime stays stopped; only a running one gets its next
                // poll 3.5 s later.
                if (ownerWorker.running) {
                    ownerWorker.scheduleNext(3500L)
                }
            }

            else -> {
                val progressBanner = target.progressBanner
                if (progressBanner != null) {
                    progressBanner.showMessage("\u4f20\u8f93\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5")
                }
                // Shown whether or not a banner is attached, after the banner message.
                ToastHelper.show(
                    target.context,
                    "\u58c1\u7eb8\u6700\u591a\u652f\u6301\u4e0a\u4f2020\u5f20\uff0c\u8bf7\u5148\u5728\u7535\u89c6\u7aef\u5220\u9664\u90e8\u5206\u58c1\u7eb8"
                )
            }
        }
    }
}

private const val CUSTOM_ACTION = 0
