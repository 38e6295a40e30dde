/*
 * Runs one of many small deferred jobs, chosen by an integer kind, on whichever thread executes
 * it, usually after being posted to a view or handed to an executor. Each branch casts target and
 * payload to the types that kind expects, so whoever builds the runnable must pair the kind with
 * matching objects or the cast throws ClassCastException. The jobs cover file-manager volume
 * refresh, theme and wallpaper UI updates, player message delivery and acknowledgement counting,
 * two-step text-file loading, launcher startup, process restart and blocked-app rule syncing. Kind
 * 16 reads a file and then posts a new instance with kind 17 that shows the text, so the read and
 * the display happen in separate runs.
 */
package app.home.recommend

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Process
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import audio.AudioEventListener.ShortcutBinding
import app.iconloader.BlockedAppsRefresher
import cache.CacheWarmer
import com.google.android.exoplayer2.ExoPlaybackException
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.lock.DeviceLockOverlay
import com.sydavex.launcher.ui.theme.recommendation.RecommendationSpec
import com.sydavex.launcher.ui.tools.FileManagerScreen
import com.sydavex.launcher.ui.tools.ThemeScreen
import com.sydavex.launcher.ui.tools.WallpaperScreen
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView
import com.sydavex.launcher.ui.tools.filemanager.model.MainTab
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushCardView
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushProgressBanner
import com.sydavex.launcher.ui.tools.filemanager.viewers.ImageViewerOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.TextViewerOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.VideoPlayerOverlay
import app.launcher.DesktopConfigStore
import com.google.android.exoplayer2.decoder.DecoderCounters as DecoderStats
import java.io.File
import java.io.FileInputStream
import kotlin.system.exitProcess
import app.launcher.callbacks.LauncherNavigator
import app.launcher.callbacks.LogFormat
import app.launcher.callbacks.ShortcutReplacer
import app.boost.overlay.MarqueeLayout
import com.google.android.exoplayer2.util.Assertions as Checks
import mediautil.Logs
import app.desktop.DesktopSubScreenSnapshot
import com.google.android.exoplayer2.ExoPlayer
import playback.CompositeTimeline
import com.google.android.exoplayer2.PlayerMessage as ExoMessage
import playback.PlaybackLoop
import playback.PlayerEngine
import playback.Timeline
import prefetch.Prefetcher
import service.ServiceStarter
import startup.BackgroundTasks
import app.storage.model.VolumeItem
import app.wallpaper.RemoteWallpaper
import app.background.FileManagerRefreshRunnable
import app.background.ThemeDispatchLambda
import app.numeric.isActivityAlive
import app.numeric.toDiagnosticSummary
import app.launcher.theme.LauncherThemeSpec
import app.launcher.theme.ThemePresets
import video.VideoEventListener.SurfaceBinding

/**
 * Runnable that performs one of several deferred actions, chosen by [kind].
 * 按 [kind] 选择执行的延迟任务。
 */
class TaskRunnable(
    val target: Any,
    val kind: Int,
    val payload: Any,
) : Runnable {

    /**
     * Tells the listener of [target] that it was disabled, passing the stats in [payload].
     * 通知 [target] 的监听器已停用，并传入 [payload] 中的统计。
     */
    private fun flushPending() {
        val binding = target as ShortcutBinding
        val stats = payload as DecoderStats
        // Empty lock acquisition makes earlier writes to the stats visible.
        synchronized(stats) { }
        binding.player.onDisabled(stats)
    }


    /**
     * Any kind outside 0 to 28, negatives included, falls through to the else branch and is
     * handled as a blocked-app sync.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val title = target as TextView
                val slide = payload as RecommendationSpec.ArtSlide
                title.text = slide.title
                // The new title is set before the animation starts, so the text swaps at once and
                // alpha then rises from its current value to 1 over 220 ms.
                title.animate().alpha(1f).setDuration(220).start()
            }
            1 -> HomeGridSection.updateReflection(target as FocusOutlineFrame, payload as ImageView)
            2 -> (target as SurfaceBinding).player.onSurfaceRendered(payload as Surface)
            3 -> (target as SurfaceBinding).player.onInputChanged(payload as Timeline)
            4 -> {
                val screen = target as FileManagerScreen
                val volumes = payload as ArrayList<VolumeItem>
                // A released screen ignores the result entirely and leaves volumeRefreshPending
                // unchanged.
                if (!screen.released) {
                    screen.volumeRefreshPending = false
                    val oldVolumes = screen.volumes
                    // Removable volumes are compared by path only, so a change in a label or in a
                    // non-removable entry is caught only by the list-size check below.
                    val oldRemovable = oldVolumes.filter { it.isRemovable }.map { it.path }.toSet()
                    val newRemovable = volumes.filter { it.isRemovable }.map { it.path }.toSet()
                    val added = newRemovable - oldRemovable
                    val removed = oldRemovable - newRemovable
                    // Example: old removable paths {/a}, new {/a}, equal list sizes and
                    // volumesLoaded true leave added and removed empty, so the stored list is kept
                    // and only a re-render runs. The first load always takes the else branch
                    // because volumesLoaded is still false.
                    if (added.isEmpty() && removed.isEmpty() && oldVolumes.size == volumes.size && screen.volumesLoaded) {
                        screen.renderVolumes()
                    } else {
                        screen.volumesLoaded = true
                        // The new list is stored before the removal check, so exitVolume and
                        // renderVolumes already work with the current volumes.
                        screen.volumes = volumes
                        if (screen.isBrowsingVolume) {
                            val selectedVolume = screen.volumePicker.selectedVolume
                            if (selectedVolume != null && selectedVolume.isRemovable) {
                                // The USB drive being browsed was removed: fall back to local files.
                                if (screen.volumePicker.selectedVolume?.path !in newRemovable) {
                                    // The early return skips the volume-bar update and the connect
                                    // banner for this refresh.
                                    screen.exitVolume()
                                    screen.showLocalRoot()
                                    RemotePushProgressBanner.show(screen.banner, "U盘已拔出，已返回本地文件")
                                    screen.renderVolumes()
                                    return
                                }
                            }
                        }
                        if (screen.currentTab == MainTab.LOCAL && !screen.isBrowsingVolume) {
                            val tabFocused = screen.localTabView?.hasFocus() == true ||
                                screen.pushTabView?.hasFocus() == true
                            var pendingSelection: String? = null
                            // Selection prefers a newly added drive. With none added but some
                            // removed, it falls back to the first non-removable volume; with
                            // neither, it stays null. Set subtraction keeps iteration order, so
                            // first() is the earliest added path in the order of the new list.
                            if (added.isNotEmpty()) {
                                pendingSelection = added.first()
                            } else if (removed.isNotEmpty()) {
                                pendingSelection = volumes.firstOrNull { !it.isRemovable }?.path
                            }
                            screen.volumeBar.update(pendingSelection, screen.volumes, !tabFocused)
                        }
                        if (added.isNotEmpty()) {
                            val connected = volumes.filter { it.path in added }
                            // Example: two drives labelled A and B join to "A、B", which is 3
                            // characters and within the 18 limit, so both names are shown. If the
                            // joined labels run past 18 characters, only the count is shown.
                            val message = when {
                                connected.size == 1 -> "已连接U盘: " + connected[0].label
                                connected.size > 1 -> {
                                    val names = connected.joinToString("、") { it.label }
                                    if (names.length <= 18) {
                                        "已连接 " + connected.size + " 个U盘: " + names
                                    } else {
                                        "已连接 " + connected.size + " 个U盘"
                                    }
                                }
                                else -> "已连接U盘"
                            }
                            RemotePushProgressBanner.show(screen.banner, message)
                            // The switch from the push tab to the local tab happens only when a
                            // drive is connected. ScreenTask kind 1 is posted, so it runs after
                            // selectTab has returned.
                            if (screen.currentTab == MainTab.PUSH && !screen.isBrowsingVolume) {
                                screen.selectTab(MainTab.LOCAL)
                                screen.post(FileManagerRefreshRunnable(screen, 1))
                            }
                        } else if (removed.isNotEmpty()) {
                            RemotePushProgressBanner.show(screen.banner, "U盘已拔出")
                        }
                        // Every path through a non-released screen, except the early return after
                        // removal, ends with this re-render.
                        screen.renderVolumes()
                    }
                }
            }
            5 -> {
                val call = payload as okhttp3.g_2
                // Any exception thrown by b is caught and discarded by runCatching.
                runCatching { call.b() }
            }
            6 -> {
                val startTab = target as MainTab
                val screen = payload as FileManagerScreen
                // Every start tab other than LOCAL focuses the push tab, and a null tab view means
                // focus is not requested at all.
                if (startTab == MainTab.LOCAL) screen.localTabView?.requestFocus()
                else screen.pushTabView?.requestFocus()
            }
            7 -> {
                val theme = target as ThemeScreen
                val model = payload as LauncherThemeSpec
                // pendingTask is cleared before applyTheme runs. The template is matched by the
                // raw theme id or by its resolved alias, and it is null when neither matches.
                theme.pendingTask = null
                val themeId = model.themeId
                val selectedId = ThemePresets.resolveAlias(themeId)
                theme.applyTheme(
                    model,
                    theme.catalog.firstOrNull { item ->
                        item.templateId == themeId || item.templateId == selectedId
                    },
                    false,
                )
            }
            8 -> {
                val values = target as List<*>
                val screen = payload as WallpaperScreen
                // The lists are compared element by element, so a reload with equal wallpapers
                // changes nothing, and focus and layout stay as they were.
                if (values != screen.remoteItems) {
                    val focused: View? = screen.findFocus()
                    val focusInPrimary = focused != null &&
                        (focused === screen.thumbRow || screen.thumbRow.findFocus() != null)
                    val grid = screen.remoteRow
                    // Focus is captured before render rebuilds the grid, because the focused child
                    // view may be replaced by that rebuild.
                    var focusedColumn = -1
                    if (focused != null) {
                        for (column in 0 until grid.childCount) {
                            val child = grid.getChildAt(column)
                            if (child === focused || (child is ViewGroup && child.findFocus() != null)) {
                                focusedColumn = column
                                break
                            }
                        }
                    }
                    val addFocused = focused === screen.restoreContainer
                    @Suppress("UNCHECKED_CAST")
                    screen.remoteItems = values as List<RemoteWallpaper>
                    screen.refreshRemoteList(screen.preferences.getWallpaper())
                    // No focus is restored when it was inside the primary panel. Otherwise the add
                    // button is tried first, then the same column clamped to the new last child
                    // (column 5 with 3 children goes to index 2), and then focusDefault.
                    if (!focusInPrimary) {
                        when {
                            addFocused -> screen.restoreContainer.requestFocus()
                            focusedColumn >= 0 && grid.childCount > 0 -> {
                                val lastIndex = grid.childCount - 1
                                grid.getChildAt(if (focusedColumn > lastIndex) lastIndex else focusedColumn)
                                    ?.requestFocus()
                            }
                            else -> screen.restoreFocus()
                        }
                    }
                }
            }
            9 -> {
                val browser = target as FileBrowserView
                val path = payload as String
                // The path is reopened with the browser's current display mode.
                browser.openPath(path, browser.displayMode)
            }
            10 -> {
                val engine = target as PlayerEngine
                val type = payload as PlaybackLoop.PlayerMessage
                // Each message states how many operations it acknowledges, and new playback info
                // is applied only once the outstanding count reaches zero. Example: with
                // pendingAcks 3 and a message acknowledging 2, the count drops to 1 and only the
                // reasons are recorded.
                engine.pendingAcks -= type.operationAcks
                // Discontinuity and play-when-ready reasons build up across messages, so the final
                // update still reports a reason that arrived with an earlier message in the batch.
                if (type.positionDiscontinuity) {
                    engine.hasPendingDiscontinuity = true
                    engine.pendingDiscontinuityReason = type.discontinuityReason
                }
                if (type.hasPlayWhenReadyChangeReason) engine.pendingPlayWhenReadyReason = type.playWhenReadyChangeReason
                if (engine.pendingAcks == 0) {
                    val timeline = type.playbackInfo.timeline
                    // When the timeline goes from non-empty to empty, the masking position is
                    // reset to window -1 and position 0.
                    if (!engine.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                        engine.maskingWindowIndex = -1
                        engine.maskingPositionMs = 0L
                    }
                    if (!timeline.isEmpty()) {
                        // A non-empty timeline must be a CompositeTimeline. checkArgument requires
                        // exactly one child timeline per source holder, and they are assigned in
                        // order by index.
                        val timelines = (timeline as CompositeTimeline).timelines.asList()
                        Checks.checkArgument(timelines.size == engine.sourceHolders.size)
                        for (index in timelines.indices) {
                            engine.sourceHolders[index].timeline = timelines[index]
                        }
                    }
                    // The discontinuity flag is read and then cleared, so the next batch of
                    // acknowledgements starts without it.
                    val updateSource = engine.hasPendingDiscontinuity
                    engine.hasPendingDiscontinuity = false
                    engine.updatePlaybackInfo(
                        type.playbackInfo,
                        updateSource,
                        engine.pendingDiscontinuityReason,
                        1,
                        engine.pendingPlayWhenReadyReason,
                        false,
                    )
                }
            }
            11 -> {
                val message = payload as ExoMessage
                try {
                    // Entering and leaving the message's monitor first waits for any thread that
                    // currently holds it.
                    synchronized(message) { }
                    try {
                        message.target.handleMessage(message.type, message.payload)
                    } finally {
                        // The message is marked processed even when handleMessage throws.
                        message.markAsProcessed(true)
                    }
                } catch (error: ExoPlaybackException) {
                    Logs.error("Unexpected error delivering message on external thread.", error)
                    // The playback exception is logged and then rethrown unchecked, so it escapes
                    // run on the executing thread.
                    throw RuntimeException(error)
                }
            }
            12 -> (target as ShortcutBinding).player.onFormatChanged(payload as Timeline)
            13 -> flushPending()
            14 -> {
                val card = target as RemotePushCardView
                val formattedCode = payload as String
                card.deviceCodeView?.text = formattedCode
            }
            15 -> (target as ImageViewerOverlay).imageView.setImageBitmap(payload as Bitmap)
            16 -> {
                val viewer = target as TextViewerOverlay
                val file = payload as File
                // Reads at most the first 300 KB of the file.
                val textContent = runCatching {
                    // 307200 is 300 × 1024 bytes, and one read call fills the buffer. A result of
                    // 0 or -1 yields the empty-file text instead of decoding.
                    val buffer = ByteArray(307200)
                    FileInputStream(file).use { stream ->
                        val read = stream.read(buffer)
                        if (read > 0) String(buffer, 0, read, Charsets.UTF_8) else "（文件为空）"
                    }
                }.getOrElse { "读取文件失败，请检查文件编码或格式" }
                // The text returns through a new runnable with kind 17 posted to the content host,
                // so the view changes happen in that later step.
                viewer.scrollView.post(TaskRunnable(viewer, 17, textContent))
            }
            17 -> {
                val viewer = target as TextViewerOverlay
                val textContent = payload as String
                viewer.contentView.text = textContent
                viewer.visibility = View.VISIBLE
                // The focus request is posted only after the viewer has been made visible.
                viewer.post(app.tasks.TaskRunnable(2, viewer))
            }
            18 -> VideoPlayerOverlay.startVideo(target as VideoPlayerOverlay, payload as File)
            19 -> {
                val overlay = target as VideoPlayerOverlay
                val exo = payload as ExoPlayer
                // The reset happens only if the overlay still holds this exact player instance; a
                // player that was replaced in the meantime is left alone.
                if (overlay.player === exo) overlay.resetPlayer()
            }
            // The package is refreshed with the fixed reason "shortcut-updated".
            20 -> (target as HomeScreen).refreshPackage(payload as String, "shortcut-updated")
            21 -> {
                val activity = payload as LauncherActivity
                val context = target as Context
                // LauncherTask kind 29 goes to the background executor first. Then the startup
                // service is created, and cache warming, service start and prefetch run in that
                // order on the calling thread.
                BackgroundTasks.executor.execute(LauncherTask(context, 29, null))
                // Reading the lazy property creates the service now.
                activity.container.startupService
                CacheWarmer.warm(context)
                ServiceStarter.start(context)
                Prefetcher.prefetch(context)
            }
            22 -> {
                val screen = target as WallpaperScreen
                val activity = payload as LauncherActivity
                // The activity's lateinit properties may not be set yet.
                val hostReady = try {
                    activity.wallpaperHost
                    true
                } catch (e: UninitializedPropertyAccessException) {
                    false
                }
                // The pause needs the screen attached to a window and the wallpaper host
                // initialized; an unset controller skips it as well.
                if (screen.isAttachedToWindow && hostReady) {
                    val controller = try {
                        activity.controller
                    } catch (e: UninitializedPropertyAccessException) {
                        null
                    }
                    if (controller != null && controller.state.screen == LauncherScreen.WALLPAPER) {
                        activity.wallpaperHost.suspendVideo()
                    }
                }
            }
            23 -> {
                val overlay = target as DeviceLockOverlay
                val address = payload as String
                val info = overlay.displayInfo
                // Nothing changes when no device info is set or the address is unchanged.
                // Otherwise each IP value view under contentFrame gets the new address, and text
                // that began with two spaces keeps that indent: "  x" becomes "  " + address.
                if (info != null && info.ip != address) {
                    overlay.displayInfo = info.copy(ip = address)
                    for (view in DeviceLockOverlay.collectTextViews(overlay.contentFrame)) {
                        val current = view.text?.toString() ?: ""
                        view.text = if (current.startsWith("  ")) "  " + address else address
                    }
                }
            }
            24 -> {
                val activity = target as LauncherActivity
                val navigator = payload as LauncherNavigator
                // If openSystemManager returns false, the navigator shows a message to the user.
                if (!activity.container.appListStore.openSystemManager()) {
                    navigator.showMessage("设备没有可用的系统应用管理入口")
                }
            }
            25 -> {
                val activity = target as LauncherActivity
                val anchor = payload as LauncherActivity.RootFrame
                // Nothing happens unless the activity is active. If it is resumed and the root
                // frame is visible, the video layer may resume; otherwise the anchor's
                // pending-resume flag is cleared.
                if (activity.isActivityAlive()) {
                    if (LauncherActivity.resumed && anchor.windowVisibility == View.VISIBLE) {
                        activity.rootLayout = null
                        val host = activity.wallpaperHost
                        val canResume = host.videoMode && !host.subScreenSettled && !host.videoSuspended &&
                            host.visibility == View.VISIBLE && host.windowVisibility == View.VISIBLE
                        val layer = host.videoLayer
                        // paused is cleared even when canResume is false, so a
                        // lifecycle-paused layer does not resume through this path later.
                        if (layer.paused) {
                            layer.paused = false
                            if (canResume) {
                                layer.player?.exo?.play()
                                if (layer.playing) {
                                    // lastPositionSec is reset to -1 before the tick runs again.
                                    // Removing the tick before posting it leaves at most one
                                    // pending copy.
                                    layer.lastPositionSec = -1
                                    val tick = layer.progressTicker
                                    layer.removeCallbacks(tick)
                                    layer.post(tick)
                                }
                            }
                        }
                    } else {
                        anchor.revealPosted = false
                    }
                }
            }
            26 -> {
                val activity = target as LauncherActivity
                val snapshot = payload as DesktopSubScreenSnapshot
                val allAppsScreen = activity.allAppsScreen
                // An existing all-apps screen takes the snapshot and is shown only when home is
                // current. Without one, it is prewarmed only on home and when
                // usesSecondarySlide(false) holds.
                if (allAppsScreen != null) {
                    allAppsScreen.applySnapshot(snapshot)
                    if (activity.currentScreen == LauncherScreen.HOME) {
                        activity.allAppsScreen?.let(activity::scheduleAppsShow)
                    }
                } else if (
                    activity.currentScreen == LauncherScreen.HOME &&
                    SubScreenModes.usesSecondarySlide(false)
                ) {
                    activity.prewarmAppsScreen(activity.controller.state)
                }
            }
            // The payload string is passed to the replacer's errorNotifier function.
            27 -> {
                (target as ShortcutReplacer).errorNotifier(payload as String)
            }
            28 -> {
                val desktopHost = target as DesktopConfigStore
                val appHost = payload as Context
                if (Logger.isLoggable(1)) {
                    // Debug log text; built but not written anywhere.
                    val message = runCatching { "Restart Killing app process for restart" }
                        .getOrElse { failure ->
                            LogFormat.appendFailure(failure, StringBuilder("<log message evaluation failed: "), '>')
                        }
                }
                // Marquee state is cleared both on the store and in the shared MarqueeLayout
                // fields before the process ends.
                desktopHost.clearMarqueeState()
                MarqueeLayout.onFinished = null
                MarqueeLayout.currentText = ""
                MarqueeLayout.finished = true
                MarqueeLayout.pauseMillis = 0
                MarqueeLayout.skipPause = false
                MarqueeLayout.pendingPause = null
                (appHost as? Activity)?.finishAffinity()
                // finishAffinity runs only when the context is an Activity. The process is then
                // killed by its own pid, with exitProcess(0) as the last call.
                Process.killProcess(Process.myPid())
                exitProcess(0)
            }
            else -> {
                val host = target as BlockedAppsRefresher
                val channelKey = payload as String
                // A fetch failure is captured instead of thrown, so the code still reaches the
                // inProgress reset at the end.
                val result = runCatching { host.api.fetch(channelKey) }
                if (result.isSuccess) {
                    val fetched = result.getOrThrow()
                    // lastFetchTime is updated on every successful fetch, not-modified replies
                    // included.
                    host.lastFetchTime = System.currentTimeMillis()
                    if (fetched.notModified) {
                        val store = host.preferences
                        // On a not-modified reply, the current package list is saved again with
                        // channelKey passed in the version position.
                        store.saveBlockedPackages(host.channel, channelKey, store.getBlockedPackages())
                    } else if (
                        fetched.channel.equals(host.channel, ignoreCase = true) ||
                        fetched.channel.equals("default", ignoreCase = true)
                    ) {
                        // The old packages and version are read before saving, so listeners run
                        // only on a change. If either read fails, it gives null or an empty
                        // string, and that counts as changed.
                        val oldPackages = runCatching { host.preferences.getBlockedPackages() }.getOrNull()
                        val oldVersion = runCatching {
                            host.preferences.launcherPrefs.getString("blocked_packages_version", "") ?: ""
                        }.getOrNull().orEmpty()
                        val filter = host.repository
                        // Blocked names are lowercased and visible apps are checked by lowercased
                        // package name, so matching ignores case.
                        filter.blockedPackages = fetched.packages.map { it.lowercase() }.toSet()
                        filter.cachedApps = filter.cachedApps.filter { item ->
                            !filter.blockedPackages.contains(item.packageName.lowercase())
                        }
                        // KeyFilter kind 4, built on this filter, decides which cached labels are
                        // removed.
                        filter.packageCache.keys.removeAll { ThemeDispatchLambda(4, filter)(it) == true }
                        host.preferences.saveBlockedPackages(host.channel, fetched.version, fetched.packages)
                        // Example: a first sync with no stored version notifies listeners even
                        // when the package list equals the old one.
                        if (oldPackages != fetched.packages || oldVersion.isBlank()) {
                            for (listener in host.listeners) {
                                listener.invoke()
                            }
                        }
                    }
                }
                // The failure text is built only when level 3 is loggable. The cached rules stay
                // as they were because nothing was saved.
                result.exceptionOrNull()?.let { error ->
                    if (Logger.isLoggable(3)) {
                        // Warning log text; built but not written anywhere.
                        val message = runCatching {
                            "Blocked-app sync failed; keeping last cached rules " +
                                error.toDiagnosticSummary()
                        }.getOrElse { failure ->
                            LogFormat.appendFailure(failure, StringBuilder("<log message evaluation failed: "), '>')
                        }
                    }
                }
                // inProgress is set back to false after both success and failure, so another sync
                // can start.
                host.inProgress.set(false)
            }
        }
    }
}
