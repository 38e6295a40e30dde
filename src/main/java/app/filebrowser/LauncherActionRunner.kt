/*
 * A zero-argument action whose kind selects one launcher task, casting receiver and extra to
 * whatever that task needs: opening a PDF, pushing current weather into the dock repository,
 * refreshing the video wallpaper, reporting a moved app, sending the version name to the About
 * screen, clearing settings content before a callback, or forgetting a saved Wi-Fi network. Casts
 * are unchecked, so receiver and extra must match the kind or the call throws.
 */
package app.filebrowser

import android.os.Handler
import android.os.Looper
import android.view.View
import app.dialog.AppGroupDialog
import app.dispatch.DispatchRunnable
import app.storage.model.FileModel
import app.launcher.callbacks.AppContainer
import app.wallpaper.WallpaperUtils
import app.wifi.connection.WifiAccessPoint
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.platform.wallpaper.LauncherWallpaperHost
import com.sydavex.launcher.ui.settings.AboutUsScreen
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.settings.WifiSettingsPanel
import weather.WeatherRepository2
import java.io.File

class LauncherActionRunner(
    val receiver: Any?,
    val kind: Int,
    val extra: Any?,
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            0 -> (receiver as FileViewerRouter).pdfViewer.openPdf((extra as FileModel).file)
            // Weather is read when the action runs, not when it was created.
            1 -> (receiver as AppContainer).dockRepository.applyStyle(
                (extra as WeatherRepository2).weatherProvider.loadWeather(),
            )
            2 -> {
                val host = receiver as LauncherWallpaperHost
                val expectedKey = extra as String?
                // 只处理仍对应当前壁纸的回调
                if (host.currentWallpaperKey != expectedKey) return
                host.showStillOrColor()
                host.videoLayer.visibility = View.GONE
                val pref = host.preferences
                if (pref != null) {
                    val wallpaper = pref.getWallpaper()
                    if (WallpaperUtils.isVideoUrl(wallpaper)) {
                        val videoPath = WallpaperUtils.stripVideoPrefix(wallpaper)
                        if (WallpaperUtils.isVideoSource(wallpaper, "")) {
                            // pendingSetting counts attempts per wallpaper key and resets when the
                            // key differs from lastScreenKey. Example: for key "a" the first run
                            // resets to 0 and increments to 1, the second reaches 2, and the third
                            // sees 2 and takes the still-frame branch.
                            if (host.lastScreenKey != expectedKey) {
                                host.lastScreenKey = expectedKey
                                host.pendingSetting = 0
                            }
                            if (host.pendingSetting >= 2) {
                                // 同一壁纸已重试两次：停止视频，改用静帧
                                videoPath.substringAfterLast('/')
                                host.videoSuspended = true
                                host.videoLayer.visibility = View.GONE
                                // runCatching keeps a failing stop from skipping the background
                                // color, still image and first-frame notification that follow.
                                runCatching { host.videoLayer.stop() }
                                host.setBackgroundColor(LauncherWallpaperHost.BACKGROUND_COLOR)
                                host.loadStill(pref, videoPath, expectedKey)
                                // The first-frame notification is sent here even though no video
                                // frame was shown, since the still now stands in for it.
                                host.notifyFirstFrame()
                            } else {
                                host.pendingSetting++
                                WallpaperUtils.resolveAsync(host.context, wallpaper, null)
                                val localFile = WallpaperUtils.getLocalFileOrNull(host.context, videoPath)
                                if (localFile != null && WallpaperUtils.isVideoFile(localFile)) {
                                    host.videoLayer.setVideoSource(videoPath)
                                } else {
                                    host.loadStill(pref, videoPath, expectedKey)
                                }
                            }
                        } else {
                            // For a path that is not a video source, settleWallpaper runs unless
                            // the path names an existing regular file that isVideoFile accepts.
                            val localFile = File(videoPath)
                            if (!localFile.isFile || !WallpaperUtils.isVideoFile(localFile)) {
                                host.settleWallpaper(pref)
                            }
                        }
                    }
                }
            }
            3 -> (receiver as AppGroupDialog).onAppMoved?.invoke((extra as AppItem))
            4 -> {
                // 空白时显示占位符
                val context = (receiver as AppContainer).appContext
                val current = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
                    .getOrNull()
                    ?.ifBlank { "—" } ?: "—"
                // The version text reaches the AboutUsScreen through a main-looper Handler, so the
                // screen update runs on the main thread whichever thread invokes this action.
                Handler(Looper.getMainLooper()).post(DispatchRunnable(extra as AboutUsScreen, 13, current))
            }
            5 -> {
                val screen = receiver as LauncherSettingsScreen
                // Content is cleared before the callback runs, so the callback always starts from
                // an emptied screen.
                screen.clearContent()
                (extra as () -> Unit)()
            }
            else -> {
                (receiver as WifiSettingsPanel).run {
                    // The result of forgetNetwork decides the feedback: true reports the SSID as no
                    // longer saved, false reports failure and opens the system network settings.
                    val acceptedEmpty = connectionController.forgetNetwork(
                        (extra as WifiAccessPoint).ssid,
                    )
                    if (acceptedEmpty) onMessage("已取消保存 ${extra.ssid}") else {
                        onMessage("无法取消保存，请使用系统网络设置")
                        onOpenSystemSettings()
                    }
                }
            }
        }
    }
}
