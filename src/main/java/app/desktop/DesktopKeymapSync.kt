/*
 * Fetches the desktop keymap config through the gateway, saves it in DesktopConfigStore and
 * registers download info for rules that carry both a package and a URL. When the config has
 * actually changed, it also updates currentRules and posts a dispatch to the main-thread handler.
 * forceRefreshNow returns success as a Boolean and always clears syncing on exit.
 */
package app.desktop

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.cloudpush.NamedThreadFactory
import app.iconloader.DispatchRunnable
import app.install.AppDownloadCoordinator
import app.launcher.DesktopConfigStore
import app.network.ApiClient
import com.sydavex.launcher.core.log.Logger
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 桌面键盘映射配置同步。
 */
class DesktopKeymapSync(
    appContext: Context,
    val gateway: ApiClient,
    val preferences: DesktopConfigStore,
) {
    val syncing = AtomicBoolean(false)
    val snapshotListeners = CopyOnWriteArraySet<(DesktopKeymapSnapshot) -> Unit>()
    /**
     * Main-looper handler, so the dispatch posted after a changed config runs on the main thread.
     */
    val handler = Handler(Looper.getMainLooper())
    val busy = AtomicBoolean(false)

    /** 单线程执行器。 */
    val executor: ExecutorService = Executors.newSingleThreadExecutor(
        NamedThreadFactory(2)
    )

    /** 当前本地内存中录用的键盘映射表。 */
    @Volatile
    var currentRules: List<KeymapRuleItem> = preferences.getKeymapConfig().items

    /**
     * 拉取最新的桌面键盘映射配置。
     * 非强制时，若本地版本在有效期内则携带该版本请求；配置变化时保存并在主线程分发。
     */
    fun forceRefreshNow(force: Boolean): Boolean {
        return try {
            // Zero means no known version is sent; forced refreshes always send zero.
            var active_ver = 0L
            if (!force) {
                val androVar = preferences
                val networks = System.currentTimeMillis()
                val curVer = androVar.launcherPrefs.getLong("desktop_keymap_version", 0L)
                val fetAt = androVar.launcherPrefs.getLong("desktop_keymap_fetched_at", 0L)
                // The stored version is reused only when it and the fetch time are both positive
                // and the fetch is under 1 500 000 ms (25 min) old. Version 7 fetched 10 min ago
                // sends 7, and fetched 30 min ago sends 0.
                if (curVer > 0L && fetAt > 0L && fetAt > 0L && networks - fetAt < 1_500_000L) {
                    active_ver = curVer
                }
            }
            val config = gateway.fetchDesktopKeymap(active_ver)
            // A not-modified reply returns true at once, without saving, applying rules or
            // notifying listeners.
            if (config.notModified) {
                if (Logger.isLoggable(1)) {
                    "DesktopKeymapSync"
                        .runCatching { "Keymap config not modified (v$active_ver)" }
                        .getOrElse { "<log message evaluation failed: ${it.message}>" }
                }
                return true
            }

            // Compared with equals against the stored config. An identical reply is still saved
            // and its rules re-applied, but currentRules is not reassigned and no dispatch is
            // posted.
            val isDiff = preferences.getKeymapConfig() != config
            if (!isDiff) {
                if (Logger.isLoggable(1)) {
                    "DesktopKeymapSync"
                        .runCatching { "Keymap config identical to local cache, skipping UI update" }
                        .getOrElse { "<log message evaluation failed: ${it.message}>" }
                }
                preferences.saveKeymap(config)
                applyRules(config)
                return true
            }
            // Saved before currentRules changes and before the main-thread dispatch is posted.
            preferences.saveKeymap(config)
            currentRules = config.items

            applyRules(config)
            handler.post(DispatchRunnable(this, 3, config))
            if (Logger.isLoggable(2)) {
                "DesktopKeymapSync"
                    .runCatching { "Keymap sync applied v${config.version} (${config.items.size} rules)" }
                    .getOrElse { "<log message evaluation failed: ${it.message}>" }
            }
            true
        } catch (e: Exception) {
            if (Logger.isLoggable(3)) {
                "DesktopKeymapSync"
                    .runCatching { "Failed to sync desktop keymap config" }
                    .getOrElse { "<log message evaluation failed: ${it.message}>" }
            }
            // Any Exception from fetching, saving or applying rules becomes a false result, and
            // the exception itself is not passed on.
            false
        } finally {
            // Runs on every exit, including the early true returns.
            syncing.set(false)
        }
    }

    companion object {

        /** 为同时带包名与下载地址的规则登记远程下载信息。 */
        @JvmStatic
        fun applyRules(config: DesktopKeymapSnapshot) {
            for (rule in config.items) {
                // Rules missing either a package name or a download URL are skipped; the display
                // name falls back to the package name when appName is blank.
                if (!rule.packageName.isBlank() && !rule.downloadUrl.isBlank()) {
                    val name = rule.appName.ifBlank { rule.packageName }
                    AppDownloadCoordinator.upsertRemoteInfoDefaults(
                        rule.packageName,
                        rule.versionCode,
                        rule.downloadUrl,
                        name,
                        false,
                        false,
                    )
                }
            }
        }
    }
}
