/*
 * Posted on the main handler once the cached public catalog is registered (kind 0): the status
 * badges are refreshed, so recommended and new apps show their marks.
 */
package app.install

import com.sydavex.launcher.ui.common.AppStatusBadgeView

class CatalogLoadTask(val kind: Int) : Runnable {
    override fun run() {
        AppStatusBadgeView.RefreshScheduler.scheduleRefresh()
    }
}
