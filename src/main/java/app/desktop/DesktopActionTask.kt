/*
 * Runs one of four deferred jobs chosen by kind, with each secondary constructor fixing kind and
 * packing its arguments into the shared text, token, target and extra slots, so what a field means
 * depends on kind. Kind 0 fetches a theme's desktop config and then archives or applies it. Kind 1
 * removes an app, either silently through a shell or through the system delete prompt. Kind 2
 * plays or parks a video wallpaper once its file is resolved, and kind 3 moves focus back to a
 * node. Kinds 0, 2 and 3 compare token with a counter or epoch held by the target to tell whether
 * a newer request has superseded this one.
 */
package app.desktop

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import app.boost.ShellExecutor
import app.launcher.focus.FocusNavigator
import app.packages.PackageHelper
import app.launcher.theme.ThemePresets
import app.wallpaper.WallpaperUtils
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.platform.wallpaper.VideoWallpaperLayer
import java.io.File

/**
 * 按 kind 执行的任务：0 主题静默同步，1 卸载应用，2 视频壁纸文件就绪，3 恢复焦点。
 */
class DesktopActionTask private constructor(
        val kind: Int,
        val text: String?,
        val token: Int,
        val target: Any?,
        val extra: Any?
) : Runnable {

    /**
     * Kind 2: text holds the requested path, target the layer and extra the resolved file, which
     * may be null.
     */
    constructor(token: Int, layer: VideoWallpaperLayer, file: File?, path: String) :
            this(2, path, token, layer, file)

    /**
     * Kind 3: only text, token, the navigator (as target) and the node (as extra) are stored; text
     * matters in run only as a null or non-null flag.
     */
    constructor(
            token: Int,
            navigator: FocusNavigator,
            node: FocusNavigator.Node,
            text: String?,
            label: String?,
            requestedAt: Long
    ) : this(3, text, token, navigator, node)

    /**
     * Kind 0: themeId goes into text and the completion callback into extra.
     */
    constructor(owner: DesktopHomeSync, themeId: String, token: Int, callback: (Boolean) -> Unit) :
            this(0, themeId, token, owner, callback)

    /**
     * Kind 1: uninstallMode travels in token, and run treats modes 1 and 3 differently from all
     * others.
     */
    constructor(packageName: String, manager: PackageHelper, onResult: (Boolean, String?) -> Unit, uninstallMode: Int) :
            this(1, packageName, uninstallMode, manager, onResult)

    override fun run() {
        when (kind) {
            0 -> {
                val owner = target as DesktopHomeSync
                val preferences = owner.preferences
                val themeId = text!!
                @Suppress("UNCHECKED_CAST")
                val callback = extra as (Boolean) -> Unit
                var synced = false
                try {
                    // The theme's stored version, as judged against the current time, is sent with
                    // the catalog version, which is 0 when it was never saved.
                    val version = preferences.getTemplateVersionIfFresh(System.currentTimeMillis(), themeId)
                    val response = owner.gateway.fetchDesktopConfig(
                        version,
                        preferences.launcherPrefs.getLong("desktop_catalog_version", 0L),
                        themeId
                    )
                    // The counter is read after the fetch returns, so a request started while this
                    // one waited makes token differ.
                    val currentToken = owner.requestCounter.get()
                    val screenTemplateId = preferences.getActiveTemplateId()
                    // Both ids are trimmed and alias-resolved so that two aliases of one theme
                    // compare equal; a blank id becomes empty and never counts as current.
                    val requested = themeId.trim().let { if (it.isEmpty()) "" else ThemePresets.resolveAlias(it) }
                    val onScreen = screenTemplateId.trim().let { if (it.isEmpty()) "" else ThemePresets.resolveAlias(it) }
                    // 请求仍是最新一次且主题就是屏幕上的模板时才直接应用
                    val isCurrent = token == currentToken && requested.isNotBlank() && requested == onScreen
                    // A notModified response takes precedence over everything else; only a changed
                    // response is archived or applied.
                    if (response.notModified) {
                        owner.notifyCacheRefresh()
                    } else if (!isCurrent) {
                        // A superseded or off-screen theme is stored without touching the visible
                        // layout.
                        preferences.saveSnapshot(response)
                        evaluateLogMessage(2) { "Theme '$themeId' response archived; screen is ${preferences.getActiveTemplateId()}" }
                    } else {
                        val cache = owner.cmsRepository
                        // The full snapshot is saved only when there is no repository or
                        // applyLayout returns null.
                        if (cache == null || cache.applyLayout(response) == null) {
                            preferences.saveFullSnapshot(response)
                        }
                        owner.syncWeatherLocation(response)
                        evaluateLogMessage(2) { "Theme '$themeId' synced from server: v${response.version} slots=${response.slots.size}" }
                        owner.notifyRefreshed()
                        owner.dispatchResult(SubScreenSyncResult.Idle)
                    }
                    // Every branch above that didn't throw ends here: the retry count is reset,
                    // any queued retry is cancelled and the next regular refresh is scheduled.
                    synced = true
                    owner.retryAttempt = 0
                    owner.mainHandler.removeCallbacks(owner.retryRunnable)
                    owner.scheduleRefresh()
                } catch (t: Throwable) {
                    // Any throw, from the fetch or from applying, leaves synced false and
                    // schedules a retry.
                    evaluateLogMessage(3) { "Silent theme sync for '$themeId' failed: ${t.message}" }
                    owner.scheduleRetry()
                } finally {
                    // 回调自身的异常不向上抛
                    try { callback(synced) } catch (ignored: Throwable) {}
                }
            }
            1 -> {
                val manager = target as PackageHelper
                val context = manager.context
                @Suppress("UNCHECKED_CAST")
                val onResult = extra as (Boolean, String?) -> Unit
                val packageName = text!!
                // Checks run in order: blank name, this launcher's own package, a missing package
                // (reported as success), then system apps.
                if (packageName.isBlank()) {
                    manager.postResult(onResult, false, "包名为空")
                } else if (manager.isOwnPackage(packageName)) {
                    manager.postResult(onResult, false, "不允许卸载示例桌面")
                } else {
                    // NameNotFoundException means the package is already gone, which the next
                    // check reports as a success.
                    val info: ApplicationInfo? = try {
                        context.packageManager.getApplicationInfo(packageName, 0)
                    } catch (e: PackageManager.NameNotFoundException) {
                        null
                    }
                    if (info == null) {
                        manager.postResult(onResult, true, "应用已不存在或已卸载")
                    } else if ((info.flags and ApplicationInfo.FLAG_SYSTEM) != 0) {
                        manager.postResult(onResult, false, "系统核心应用受系统保护，禁止卸载")
                    } else {
                        // 模式 1、3 先尝试静默卸载
                        if (token == 1 || token == 3) {
                            // pm is tried first without su, then with su only when root is
                            // available, each with a 20000 ms timeout.
                            val command = "pm uninstall $packageName"
                            val direct = ShellExecutor.execute(20000L, command, false)
                            evaluateLogMessage(2) { "trySilentUninstall direct pm exitCode=${direct.exitCode}, output=${direct.output.take(200)}" }
                            // && binds tighter than ||, so exit code 0 alone counts as success, as
                            // does output containing Success but not Failure; exit 1 with both
                            // words fails.
                            if (direct.exitCode == 0 || direct.output.contains("Success", true)
                                    && !direct.output.contains("Failure", true)) {
                                manager.postResult(onResult, true, "静默卸载成功")
                                return
                            }
                            if (ShellExecutor.isRoot()) {
                                val viaSu = ShellExecutor.execute(20000L, command, true)
                                evaluateLogMessage(2) { "trySilentUninstall su exitCode=${viaSu.exitCode}, output=${viaSu.output.take(200)}" }
                                if (viaSu.exitCode == 0 || viaSu.output.contains("Success", true)
                                        && !viaSu.output.contains("Failure", true)) {
                                    manager.postResult(onResult, true, "静默卸载成功")
                                    return
                                }
                            }
                            // On failure mode 1 stops here, while mode 3 falls through to the
                            // system prompt; every other mode goes straight to the prompt.
                            if (token == 1) {
                                manager.postResult(onResult, false, "静默卸载失败：设备未获 Root 授权")
                                return
                            }
                        }
                        // launched only means the delete confirmation was started, not that the
                        // app was removed; NEW_TASK lets the prompt start from a non-activity
                        // context.
                        val launched = try {
                            val intent = Intent(Intent.ACTION_DELETE)
                            intent.data = Uri.parse("package:$packageName")
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                            true
                        } catch (t: Throwable) {
                            evaluateLogMessage(3) { "launchPromptUninstall failed" }
                            false
                        }
                        manager.postResult(onResult, launched, if (launched) "已发起系统卸载确认" else "拉起系统卸载失败")
                    }
                }
            }
            2 -> {
                val layer = target as VideoWallpaperLayer
                val path = text!!
                // A newer request has replaced this one, so loading is cleared and nothing is
                // shown or played.
                if (token != layer.requestId) {
                    layer.cacheLoading = false
                } else {
                    layer.cacheLoading = false
                    val file = extra as File?
                    val playable = WallpaperUtils.isVideoFile(file)
                    val showSurface = layer.useSurfaceView
                    // A playable file makes the surface visible when the layer uses a SurfaceView,
                    // then plays it as a one-item playlist at index 0 tagged with token if the
                    // surface is ready.
                    if (playable) {
                        if (showSurface) {
                            layer.ensureSurfaceView().visibility = View.VISIBLE
                        }
                        if (layer.surfaceReady) {
                            layer.tryPlaylistItem(listOf(file!!.absolutePath), 0, token)
                        } else {
                            // 暂停中：记下路径，恢复后再播放
                            layer.currentPath = file!!.absolutePath
                        }
                    } else {
                        VideoWallpaperLayer.lastPathSegment(path)
                        // An unplayable or missing file hides the surface, sets pendingNext and
                        // invokes the failure callback if one is set.
                        if (showSurface) {
                            layer.surfaceView?.visibility = View.GONE
                        }
                        layer.pendingNext = true
                        layer.playbackFailedCallback?.invoke()
                    }
                }
            }
            else -> {
                val navigator = target as FocusNavigator
                val node = extra as FocusNavigator.Node
                // Focus moves only when focusEpoch still equals token, the view is reachable and
                // unfocused, and either nothing has focus or text is non-null, which lets it take
                // focus from another view.
                if (token == navigator.focusEpoch) {
                    val view = node.view
                    if (FocusNavigator.isReachable(view) && !view.isFocused) {
                        val focused = navigator.homeScreen.findFocus()
                        if (focused !== view && (focused == null || text != null)) {
                            navigator.focusView(view)
                        }
                    }
                }
            }
        }
    }
}

/** 按 Logger 的级别判断后求值日志消息；求值失败时得到占位文本，消息本身不输出。 */
private inline fun evaluateLogMessage(level: Int, message: () -> Any?) {
    // The message lambda runs only at a loggable level, and an exception thrown by it is caught
    // rather than propagated.
    if (Logger.isLoggable(level)) {
        runCatching { message()?.toString() ?: "" }
            .getOrElse { "<log message evaluation failed: ${it.message}>" }
    }
}
