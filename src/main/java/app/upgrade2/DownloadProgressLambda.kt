/*
 * Download progress callback that posts each progress value to the dialog's main handler, wrapped
 * in a MainThreadTask.
 */
package app.upgrade2

import app.home.recommend.MainThreadTask

internal class DownloadProgressLambda(private val dialog: UpgradeDialog) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        dialog.mainHandler.post(MainThreadTask(progress, 6, dialog))
    }
}
