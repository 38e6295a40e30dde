/*
 * Runs desktop-config syncs: mode 0 claims the owner's fetching flag and hands a mode 1 task to
 * the executor, so no second sync is queued while one is pending, and syncOnce clears the flag in
 * finally. A sync first checks registration and connectivity, then picks the version to send and
 * fetches. Next it applies the cached or local template, and finally it either keeps the current
 * config, forces a full fetch when the server's template differs, or applies the new response.
 */
package app.desktop

import app.wifi.connection.ConnectivityChecker
import com.sydavex.launcher.core.log.Logger

/**
 * 桌面配置同步任务：mode 0 把同步排入 executor，其余 mode 执行一次同步。
 */
class DesktopSyncTask(val owner: DesktopHomeSync, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // 已有同步在进行时不再重复排队
                if (owner.fetching.compareAndSet(false, true)) {
                    owner.executor.execute(DesktopSyncTask(owner, 1))
                }
            }
            else -> owner.syncOnce()
        }
    }

    private fun DesktopHomeSync.syncOnce() {
        try {

            // These values are read before the checks because the offline and failure handlers
            // need them.
            val unlocked = isUnlocked()
            val online = ConnectivityChecker.isOnline(appContext)
            val hasUserConfig = preferences.hasUserConfig()
            val localTemplateId = preferences.getActiveTemplateId()

            // When fallbackSource() is false the sync is skipped and a retry is scheduled.
            if (!fallbackSource()) {
                evaluateLogMessage(2) { "Desktop home sync skipped: waiting for device registration" }
                scheduleRetry()
                return
            }

            if (!online) {
                onOfflineResult(localTemplateId, hasUserConfig, unlocked)
                scheduleRetry()
                return
            }

            val isUserTheme = preferences.isUserSelectedTheme()
            val response = try {
                    val fetchStart = System.currentTimeMillis()
                    // With no stored template list, version 0 is sent. A user-chosen theme sends
                    // its stored version. Otherwise the global version is sent only when it and
                    // the template's fetch time are positive and the fetch is under 1,500,000 ms
                    // (25 min) old: fetched 10 min ago with version 7 sends 7, fetched 30 min ago
                    // sends 0.
                    val lastFetchedVersion = if (preferences.getAvailableTemplateIds() == null) 0L else if (isUserTheme) {
                        preferences.getTemplateVersionIfFresh(fetchStart, localTemplateId)
                    } else {
                        val globalVer = preferences.getConfigVersion()
                        val lft = preferences.getFetchedAt(localTemplateId)
                        if (globalVer > 0L && lft > 0L && fetchStart - lft < 25 * 60 * 1000L) {
                            globalVer
                        } else {
                            0L
                        }
                    }
                    // 仅用户自选主题时携带模板 id
                    val effectiveTID = if (isUserTheme) localTemplateId else null
                    gateway.fetchDesktopConfig(lastFetchedVersion, preferences.launcherPrefs.getLong("desktop_catalog_version", 0L), effectiveTID)
                } catch (t: Throwable) {
                onFetchFailed(t, hasUserConfig, localTemplateId, unlocked)
                scheduleRetry()
                return
            }

            // A blank server template id falls back to the local one.
            val effectiveTemplateId = response.activeTemplateId.takeIf { it.isNotBlank() }
                ?: localTemplateId

            if (!applyCachedTemplate(effectiveTemplateId, unlocked)) {
                syncLocalState()
            }

            // Any fetch that returned resets retryAttempt and cancels a queued retry, even before
            // the response is applied.
            retryAttempt = 0
            mainHandler.removeCallbacks(retryRunnable)

            if (response.notModified) {
                // isUserSelectedTheme is read again here; for an automatic theme whose server
                // template differs from the local one, a fetch is made with both versions 0 and no
                // template id.
                if (!preferences.isUserSelectedTheme() && response.activeTemplateId.isNotBlank() && response.activeTemplateId != localTemplateId) {
                    evaluateLogMessage(2) { "Remote template (${response.activeTemplateId}) differs from local ($localTemplateId), forcing full sync" }
                    val fullResponse = try {
                        gateway.fetchDesktopConfig(0L, 0L, null)
                    } catch (t: Throwable) {
                        onFetchFailed(t, hasUserConfig, localTemplateId, unlocked)
                        scheduleRetry()
                        return
                    }
                    applyTemplate(fullResponse, unlocked)
                    dispatchResult(SubScreenSyncResult.Idle)
                    scheduleRefresh()
                    return
                }
                evaluateLogMessage(1) { "Desktop home config is up-to-date (v${response.version}, template=${response.activeTemplateId})" }
                dispatchResult(SubScreenSyncResult.Idle)
                scheduleRefresh()
                return
            }

            applyTemplate(response, unlocked)
            evaluateLogMessage(2) { "Desktop home config updated: v${response.version}, template=${response.activeTemplateId}, pageAnim=${response.pageAnimationStyle}" }
            dispatchResult(SubScreenSyncResult.Idle)
            scheduleRefresh()
        } finally {
            // The flag is cleared on every exit, including early returns and throws, so mode 0 can
            // queue the next sync.
            fetching.set(false)
        }
    }
}

/** 按 Logger 的级别判断后求值日志消息；求值失败时得到占位文本，消息本身不输出。 */
private inline fun evaluateLogMessage(level: Int, message: () -> Any?) {
    if (Logger.isLoggable(level)) {
        runCatching { message()?.toString() ?: "" }
            .getOrElse { "<log message evaluation failed: ${it.message}>" }
    }
}
