/*
 * Posted on the main handler once the cached public catalog is registered (kind 0): the status
 * badges are refreshed, so recommended and new apps show their marks. Kind 2 is posted when a
 * settings-menu sync ends and tells the SettingsMenuSync listeners.
 */
package app.install

import com.sydavex.launcher.ui.common.AppStatusBadgeView
import com.sydavex.launcher.ui.settings.SettingsMenuSync

class CatalogLoadTask(val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            2 -> SettingsMenuSync.listeners.forEach { it() }
            else -> AppStatusBadgeView.RefreshScheduler.scheduleRefresh()
        }
    }
}
