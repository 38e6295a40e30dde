/*
 * Runnable that performs one of two boot-time jobs, chosen by type. Type 0 ensures the default
 * home setting. Any other value loads a cached app catalog from internal storage into
 * AppDownloadCoordinator and then queues a follow-up CatalogLoadTask.
 */
package app.boot

import android.content.Context
import app.install.AppDownloadCoordinator
import app.install.CatalogLoadTask
import com.sydavex.launcher.core.log.Logger
import java.io.File

/** 启动引导任务 */
internal class StartupTask(
    val context: Context,
    private val type: Int
) : Runnable {
    override fun run() {
        when (type) {
            0 -> {
                // 确保默认桌面
                DefaultHomeManager.ensureDefaultHome(context)
            }
            else -> {
                // 预加载应用商店目录
                runCatching {
                    // A missing cache file is skipped without error. Any read, parse or sync
                    // exception is caught by the surrounding runCatching.
                    val file = File(context.filesDir, "public_app_catalog.json")
                    if (file.exists()) {
                        val json = file.readText()
                        // Parsing comes before the database sync. The CatalogLoadTask is posted to
                        // AppDownloadCoordinator.mainHandler only after both steps succeed, so it
                        // runs later on that handler.
                        AppDownloadCoordinator.parseAppList(json)
                        AppDownloadCoordinator.syncFromDatabase(context)
                        if (Logger.isLoggable(2)) {
                            // Log message is only built, nothing is written out
                            runCatching { "Loaded cached public catalog: ${AppDownloadCoordinator.remoteInfos.size} apps registered" }
                        }
                        AppDownloadCoordinator.mainHandler.post(CatalogLoadTask(0))
                    }
                }.onFailure {
                    if (Logger.isLoggable(3)) runCatching { "Failed to load cached catalog" }
                }
            }
        }
    }
}
