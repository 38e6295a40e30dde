/*
 * Runs the launcher's single activity: it builds the device lock overlay, enters the screensaver,
 * shows or hides the network speed HUD, opens the weather city picker and creates the all-apps
 * screen. The companion object exposes the live instance and its foreground flag to code that
 * holds no reference to the activity. Most members share the mutable fields below, so scaler,
 * container and wallpaperHost must be assigned before the methods that use them run.
 * applyLockState, showScreensaverIfIdle and setNetSpeedHudVisible all attach or detach views
 * through scaler, and each clears its cached view (screensaver, HUD) so the next call rebuilds it.
 */
package com.sydavex.launcher.app

import app.background.ThemeDispatchLambda
import app.boost.overlay.BannerManager
import app.boost.overlay.FirstHomeReveal
import app.boost.overlay.MarqueeGlobalOverlay
import app.boost.overlay.SplashDialog
import app.boost.overlay.UsbPluggedDialog
import app.boot.BootStartupCoordinator
import app.iconloader.NetworkSpeedMonitor
import app.launcher.callbacks.AppContainer
import app.launcher.callbacks.AppPreferences
import app.launcher.callbacks.InputHandler
import app.launcher.callbacks.LauncherController
import app.launcher.callbacks.LauncherSupplierAction
import app.launcher.callbacks.PinEntryHandler
import app.launcher.theme.ThemePresets
import app.lockscreen.DeviceLockDisplayInfo
import app.lockscreen.LockScreenViews
import app.numeric.isActivityAlive
import app.remoteimage.RemoteImageLoader
import app.tasks.MultiTaskRunnable
import app.ui.misc.DialogTracker
import app.views.ViewFactory
import app.wifi.connection.NetworkAddresses
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.domain.TopTool
import com.sydavex.launcher.platform.wallpaper.LauncherWallpaperHost
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.common.QrCodeGenerator
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.home.NetSpeedHud
import com.sydavex.launcher.ui.home.WeatherCityPickerDialog
import com.sydavex.launcher.ui.lock.DeviceLockOverlay
import com.sydavex.launcher.ui.screensaver.ScreensaverView
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import lockscreen.qr.LockQrBitmapCallback
import lockscreen.qr.LockQrFallbackCallback
import android.app.Activity
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * 启动器主 Activity。
 */
class LauncherActivity : Activity() {

    companion object {
        /** 当前 Activity 实例 */
        @Volatile
        private var instance: LauncherActivity? = null

        /** 当前 Activity 是否处于 RESUMED（前台）状态 */
        @Volatile
        var resumed: Boolean = false
            private set

        /** 返回仍存活的当前实例，否则返回 null */
        fun currentInstance(): LauncherActivity? {
            // Copied into a local so that the null check and the liveness check test the same
            // reference even if instance is reassigned in between.
            val activity = instance
            return if (activity == null || !isActivityAlive(activity)) null else activity
        }

        /** 当前实例存活且处于前台时返回 true */
        fun isForeground(): Boolean {
            // Both conditions must hold, so a destroyed instance reports false even if resumed was
            // left true.
            val activity = instance ?: return false
            return isActivityAlive(activity) && resumed
        }
    }

    var dialogOpen = false
    /**
     * A thread-safe list: it can be iterated while other threads add or remove entries.
     */
    val pendingKeys = CopyOnWriteArrayList<String>()
    /**
     * lateinit: reading it before assignment throws, so applyLockState, which has no isInitialized
     * guard, requires scaler and container to be set first.
     */
    lateinit var scaler: TvScreenScaler
    lateinit var container: AppContainer
    lateinit var controller: LauncherController
    lateinit var desktopStateHolder: kotlin.Lazy<LauncherBootViewModel>
    var homeScreen: HomeScreen? = null
    var allAppsScreen: AllAppsScreen? = null
    var settingsScreen: LauncherSettingsScreen? = null
    var currentScreen: LauncherScreen? = null
    var launcherState: LauncherState? = null
    var appsLoaded = false
    var desktopPresenter: FirstHomeReveal? = null
    var backPressHandler: UiUpdateTask? = null
    lateinit var wallpaperHost: LauncherWallpaperHost
    var router: AppPreferences? = null
    var bootCoverRequired = false
    var bootDone = false
    var usbDialog: UsbPluggedDialog? = null
    var storageDir: File? = null
    var focusLocked = false
    var activeDialog: SplashDialog? = null
    var topTool: TopTool? = null
    var backgroundFlag = false
    var desktopFlag = false
    var previousState: LauncherState? = null
    var fallbackKey: String? = null
    var screenRouter: InputHandler? = null
    var iconCache: BootStartupCoordinator? = null
    /**
     * Created eagerly with the activity; setNetSpeedHudVisible starts it with a listener and later
     * stops it.
     */
    val appRepository: NetworkSpeedMonitor = NetworkSpeedMonitor()
    /** 设备锁定覆盖层（懒创建） */
    var deviceLockOverlay: DeviceLockOverlay? = null
    /** 屏保视图（进入屏保时创建） */
    var screensaverView: ScreensaverView? = null
    /** 网速指示器 HUD（懒创建） */
    var netSpeedHud: NetSpeedHud? = null
    /** 进入屏保前持有焦点的视图 */
    var contentView: View? = null
    /** 路径中连续的斜杠 */
    val pathSlashes = Regex("/+")

    /**
     * With true, it reuses or creates the lock overlay, fills it from
     * container.launchQueue.lockConfig, attaches it through scaler and starts a background IP
     * refresh. With false, it may refresh dock data, detaches the overlay and reports the unlock.
     * Every lock call resets the overlay, so calling it twice rebuilds the content instead of
     * stacking it.
     */
    fun applyLockState(locked: Boolean) {
        if (locked) {
            // 进入锁定：先停掉屏保，再收起可能正在显示的弹窗
            dismissScreensaver()
            usbDialog?.takeIf { it.isShowing }?.dismiss()
            // Set to true on every lock, whatever the boot state was before.
            bootDone = true
            activeDialog?.takeIf { it.isShowing }?.dismiss()
            container.statsReporter.onLocked()

            // Built once and cached in deviceLockOverlay, so later locks reconfigure the same
            // instance.
            val overlay = deviceLockOverlay ?: DeviceLockOverlay(
                this,
                LauncherSupplierAction(this, 0),
                PinEntryHandler(this)
            ).also { deviceLockOverlay = it }

            // 已缓存的公网 IP 无效时先显示占位文字
            val cachedIp = container.preferences.networkPublicIp
            // A cached value such as a private LAN address fails isPublicIpv4 and shows the
            // placeholder. The raw cachedIp is still passed to the refresh task at the end.
            val cachedPublicIp = if (NetworkAddresses.isPublicIpv4(cachedIp)) cachedIp else "获取中…"
            val config = container.launchQueue.lockConfig
            val deviceId = container.itemRepository.getCurrentInfo().deviceId ?: "—"
            // Mode 0 is MODE_PRIVATE. The stored channel is trimmed, and a missing or blank value
            // becomes "default".
            val channel = getSharedPreferences("xile_install_attribution", 0)
                .getString("install_channel", null)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: "default"
            val localAddress = NetworkAddresses.localIpAddress()
            val macAddress = NetworkAddresses.macAddress(this)
            val info = DeviceLockDisplayInfo(deviceId, channel, cachedPublicIp, localAddress, macAddress)

            // PIN, input field, key buffer and last-input time are reset so keystrokes from an
            // earlier lock session do not carry over.
            overlay.pinCode = config.pinCode
            overlay.hintView.visibility = if (config.showHint) View.VISIBLE else View.GONE
            overlay.clearInput()
            val keyBuffer = overlay.keyBuffer
            keyBuffer.keys.clear()
            keyBuffer.lastInputAt = 0L

            // 亮度百分比限制在 50..100，同时作用于背景色和背景图
            val dim = config.brightness.coerceIn(50, 100) / 100f
            // An unparsable color string makes parseColor throw, and runCatching then falls back
            // to rgb(17,24,39). For example, "#808080" with dim 0.5 becomes rgb(64,64,64).
            val baseColor = runCatching { Color.parseColor(config.backgroundColor) }
                .getOrDefault(Color.rgb(17, 24, 39))
            overlay.setBackgroundColor(
                Color.rgb(
                    (Color.red(baseColor) * dim).toInt().coerceIn(0, 255),
                    (Color.green(baseColor) * dim).toInt().coerceIn(0, 255),
                    (Color.blue(baseColor) * dim).toInt().coerceIn(0, 255)
                )
            )
            val backgroundView = overlay.backgroundImageView
            // Only type "image" with a non-blank address shows the image view. Any other case
            // hides it and clears its bitmap, so an image from a previous lock does not linger.
            if (config.backgroundType == "image" && !config.backgroundImage.isBlank()) {
                backgroundView.visibility = View.VISIBLE
                val matrix = ColorMatrix()
                // Scales red, green and blue by dim and keeps alpha, so the image is dimmed the
                // same way as the background color.
                matrix.setScale(dim, dim, dim, 1f)
                backgroundView.colorFilter = ColorMatrixColorFilter(matrix)
                RemoteImageLoader.load(
                    overlay.context,
                    config.backgroundImage,
                    1920,
                    1080,
                    ThemeDispatchLambda(9, overlay)
                )
            } else {
                backgroundView.visibility = View.GONE
                backgroundView.setImageBitmap(null)
            }
            overlay.displayInfo = info

            val frame = overlay.contentFrame
            // Cleared first so that repeated locks replace the template instead of adding to it.
            frame.removeAllViews()
            val context = overlay.context
            val subtitle = config.subtitle
            // Two styles are built inline here. "poster_fullscreen" and "frosted_glass_qr" go to
            // buildTemplate by name, and any other value, including an unknown one, falls back to
            // "classic_shield".
            val content: ViewGroup = when (config.style) {
                "poster_fullscreen" -> LockScreenViews.buildTemplate(context, config, info, "poster_fullscreen")
                "minimal_center" -> {
                    val column = LockScreenViews.linearLayout(context, 1)
                    column.addView(LockScreenViews.titleText(context, config.title, 72))
                    if (!subtitle.isBlank()) {
                        val subtitleView = LockScreenViews.subtitleText(context, config.subtitle, 28)
                        // -2 is LayoutParams.WRAP_CONTENT for both width and height.
                        val subtitleParams = LinearLayout.LayoutParams(-2, -2)
                        subtitleParams.topMargin = 16
                        column.addView(subtitleView, subtitleParams)
                    }
                    val panel = ViewFactory.linearLayout(context, 1, 1)
                    panel.background = LockScreenViews.roundedBackground(Color.argb(166, 0, 0, 0), 24f)
                    panel.setPadding(48, 26, 48, 26)
                    panel.addView(LockScreenViews.infoPanel(context, config, info, true, false))
                    val panelParams = LinearLayout.LayoutParams(-2, -2)
                    panelParams.topMargin = 32
                    column.addView(panel, panelParams)
                    val wrapper = FrameLayout(context)
                    // The column gets a fixed width of 1480 px and wraps its height; gravity 17 is
                    // Gravity.CENTER.
                    wrapper.addView(column, FrameLayout.LayoutParams(1480, -2, 17))
                    wrapper
                }
                "oriental_classic" -> {
                    val column = LockScreenViews.linearLayout(context, 1)
                    column.background = LockScreenViews.roundedBackground(Color.argb(200, 28, 25, 23), 32f)
                    column.setPadding(56, 44, 56, 44)
                    val badgeParams = LinearLayout.LayoutParams(-2, -2)
                    // Gravity 1 is CENTER_HORIZONTAL, so the badge is centered within the column.
                    badgeParams.gravity = 1
                    val badgeColor = Color.argb(230, 185, 28, 28)
                    val badge = TextView(context)
                    badge.text = "系统锁定 · 暂停服务"
                    badge.gravity = 17
                    // -1 is Color.WHITE. Unit 0 in setTextSize is TypedValue.COMPLEX_UNIT_PX, so
                    // the size is 18 raw pixels.
                    badge.setTextColor(-1)
                    badge.setTextSize(0, 18f)
                    badge.typeface = Typeface.DEFAULT_BOLD
                    badge.background = LockScreenViews.roundedBackground(badgeColor, 20f)
                    badge.setPadding(28, 8, 28, 8)
                    column.addView(badge, badgeParams)
                    val titleColor = Color.rgb(254, 243, 199)
                    val titleView = LockScreenViews.titleText(context, config.title, 54, textColor = titleColor)
                    val titleParams = LinearLayout.LayoutParams(-2, -2)
                    titleParams.topMargin = 20
                    column.addView(titleView, titleParams)
                    if (!subtitle.isBlank()) {
                        val subtitleColor = Color.argb(230, 253, 230, 138)
                        val subtitleView =
                            LockScreenViews.subtitleText(context, config.subtitle, 28, textColor = subtitleColor)
                        val subtitleParams = LinearLayout.LayoutParams(-2, -2)
                        subtitleParams.topMargin = 14
                        column.addView(subtitleView, subtitleParams)
                    }
                    val infoView = LockScreenViews.infoPanel(context, config, info, true, true)
                    val infoParams = LinearLayout.LayoutParams(-2, -2)
                    infoParams.topMargin = 24
                    column.addView(infoView, infoParams)
                    val wrapper = FrameLayout(context)
                    wrapper.addView(column, FrameLayout.LayoutParams(1380, -2, 17))
                    wrapper
                }
                "frosted_glass_qr" -> LockScreenViews.buildTemplate(context, config, info, "frosted_glass_qr")
                else -> LockScreenViews.buildTemplate(context, config, info, "classic_shield")
            }
            // -1 is MATCH_PARENT, so the chosen template fills the content frame.
            frame.addView(content, FrameLayout.LayoutParams(-1, -1))

            // 二维码：类型为 image 或内容像图片地址时加载远程图片，否则本地生成
            val qrView = frame.findViewWithTag<View>("lockQr") as? ImageView
            val qrEnabled = config.qrEnabled
            if (qrView != null && qrEnabled) {
                val qrContent = config.qrContent
                if (!qrContent.isBlank()) {
                    val qrType = config.qrType
                    // Type "image" always loads a remote image and type "url" always generates a
                    // code locally. Any other type generates locally unless
                    // QrCodeGenerator.isImageUrl accepts the content, in which case it is loaded
                    // remotely.
                    if (qrType != "image" && (qrType == "url" || !QrCodeGenerator.isImageUrl(qrContent))) {
                        // The last callback argument is 0 here and 1 for the second code, which
                        // ties each result to its own slot.
                        QrCodeGenerator.generate(qrContent, 512, 2, LockQrBitmapCallback(overlay, qrView, 0))
                    } else {
                        RemoteImageLoader.load(
                            overlay.context,
                            config.qrContent,
                            960,
                            960,
                            LockQrFallbackCallback(overlay, qrView, 0)
                        )
                    }
                }
            }
            val secondQrView = frame.findViewWithTag<View>("lockQr2") as? ImageView
            // The second code needs both the main qrEnabled switch and secondQrEnabled, so turning
            // off the first also hides the second.
            if (secondQrView != null && qrEnabled && config.secondQrEnabled) {
                val secondContent = config.secondQrContent
                if (!secondContent.isBlank()) {
                    val secondType = config.secondQrType
                    if (secondType != "image" &&
                        (secondType == "url" || !QrCodeGenerator.isImageUrl(secondContent))
                    ) {
                        QrCodeGenerator.generate(secondContent, 512, 2, LockQrBitmapCallback(overlay, secondQrView, 1))
                    } else {
                        RemoteImageLoader.load(
                            overlay.context,
                            config.secondQrContent,
                            960,
                            960,
                            LockQrFallbackCallback(overlay, secondQrView, 1)
                        )
                    }
                }
            }

            // Removes any pending post of tickRunnable before running it right away, so a repeated
            // lock does not leave an earlier queued tick beside the new one.
            overlay.handler.removeCallbacks(overlay.tickRunnable)
            overlay.tickRunnable.run()
            overlay.requestFocus()
            scaler.setLockOverlay(overlay)
            overlay.requestFocus()

            // 后台刷新公网 IP，避免阻塞 UI
            Executors.newSingleThreadExecutor().execute(MultiTaskRunnable(cachedIp, this, cachedPublicIp, overlay, 2))
        } else {
            // The dock check runs only when the overlay is actually attached. The scaler detach
            // and onUnlocked below run on every unlock, even when nothing was shown.
            deviceLockOverlay?.takeIf { it.parent != null }?.let {
                // 解锁时若当前模板解析为 kids_toy，刷新一次 dock 数据
                var dockTemplateId = container.dockRepository.getCurrent().templateId
                // A blank dock template id falls back to the template id stored in preferences
                // before the alias is resolved.
                if (dockTemplateId.isBlank()) {
                    dockTemplateId = container.preferences.activeTemplateId
                }
                val templateAlias = ThemePresets.resolveAlias(dockTemplateId)
                if (templateAlias == "kids_toy") {
                    container.dockRepository.refresh()
                }
            }
            scaler.setLockOverlay(null)
            container.statsReporter.onUnlocked(this)
        }
    }

    /**
     * Returns early while the launch queue is busy or when a screensaver already exists, so
     * repeated idle ticks never create a second one. With no dialog and no overlay it pauses the
     * home screen, wallpaper video, marquee, banners and device-info refresh, then attaches a new
     * ScreensaverView.
     */
    fun showScreensaverIfIdle() {
        // isBusy is checked only once container is initialized.
        if (this::container.isInitialized && container.launchQueue.isBusy) return
        if (screensaverView != null) return
        val dialogShowing = isDialogShowing()
        val overlayActive = isOverlayActive()
        if (!dialogShowing && !overlayActive) {
            DialogTracker.enabled = true
            DialogTracker.dismissAll()
            homeScreen?.let {
                DialogTracker.dismissAll()
                it.pager.pauseUpdates()
            }
            // 记录当前焦点，退出屏保时恢复
            contentView = (currentFocus ?: window.decorView.findFocus())
            homeScreen?.pause()
            // The wallpaper host may not be assigned yet, so its video stop and hiding are skipped
            // in that case.
            if (this::wallpaperHost.isInitialized) {
                wallpaperHost.suspendVideo()
                wallpaperHost.stopVideo()
                wallpaperHost.visibility = View.INVISIBLE
            }
            // 屏保期间暂停跑马灯与轮播
            MarqueeGlobalOverlay.setPaused(true)
            BannerManager.setSuppressed(true)
            container.deviceInfo.stopRefresh()
            // The lambda is the screensaver's exit path and calls dismissScreensaver.
            val view = ScreensaverView(this, container.preferences, container.settingsWriter) { dismissScreensaver() }
            screensaverView = view
            // The HUD is detached before the screensaver is attached. setNetSpeedHudVisible will
            // not reattach it while screensaverView is non-null.
            scaler.setHud(null)
            scaler.setScreensaver(view)
            return
        }
        // 有对话框或覆盖层时不进入屏保
        suspendScreensaver()
    }

    /**
     * Only visible == true with no screensaver attaches the HUD. Every other case runs the
     * teardown, so calling it with true during a screensaver hides the HUD. Teardown drops
     * netSpeedHud, so the next show builds a new one.
     */
    fun setNetSpeedHudVisible(visible: Boolean) {
        if (visible && screensaverView == null) {
            // 屏保显示时不挂载 HUD
            val hud = netSpeedHud ?: NetSpeedHud(this).also { netSpeedHud = it }
            scaler.setHud(hud)
            // The monitor is given an updater bound to this HUD instance.
            appRepository.start(NetSpeedUpdater(hud))
            return
        }
        // Removing tickTask and clearing the listener stops further updates from reaching a
        // detached HUD.
        appRepository.handler.removeCallbacks(appRepository.tickTask)
        appRepository.listener = null
        scaler.setHud(null)
        netSpeedHud = null
    }

    fun showWeatherCityPicker(initialKey: String?) {
        // initialKey 为 null 时取当前焦点键（天气时钟或顶部工具），否则回落到顶部天气
        val key = initialKey ?: controller.state.getFocusedKey()?.let { id ->
            if (id == "home_weather_clock" || id.startsWith("home_top_")) id else null
        } ?: "home_top_weather"
        // topTool and fallbackKey are set before the dialog shows. Closing the dialog calls
        // closeDialog with the same key.
        topTool = TopTool.WEATHER
        fallbackKey = key
        WeatherCityPickerDialog(this, container.preferences, LocationSwitchAction(this, key)) {
            closeDialog(key)
        }.show()
    }

    /** 根据当前状态新建 [AllAppsScreen]。 */
    fun createAllAppsScreen(
        state: LauncherState,
        fromRight: Boolean,
        hideBgLayer: Boolean
    ): AllAppsScreen {
        val apps = state.apps
        val entryColumn = state.entryColumn
        // Receives the entry side, this activity and the state, and is passed to the screen as its
        // focus-change callback.
        val onFocusChanged = HomeSlotController(fromRight, this, state)
        val desktopSnapshot = state.desktopState
        return AllAppsScreen(
            this, apps, fromRight, entryColumn,
            container.preferences, container.iconCache,
            onFocusChanged, hideBgLayer,
            desktopSnapshot
        )
    }

    /** 去掉查询参数并合并连续斜杠 */
    fun normalizePath(path: String): String =
        pathSlashes.replace(path.substringBefore('?'), "/")
}
