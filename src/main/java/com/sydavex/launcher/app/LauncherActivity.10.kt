/*
 * Hosts the launcher's only window and routes every LauncherState the controller emits into views.
 * onCreate wires the app container, the LauncherController and the callback helpers for keys,
 * swipes, shortcuts and refresh. It paints a boot background before any UI exists, then builds a
 * root FrameLayout with the wallpaper host below the TvScreenScaler. The home page stays hidden
 * until the wallpaper reports its first frame or an 800 ms timeout fires. render() compares each
 * new state with cached "last*" snapshots and picks one of four paths: a marquee-only update, a
 * deferred first render, in-place rebinding of the mounted home screen, or a full screen switch.
 */
package com.sydavex.launcher.app

import actions.KeyedTask
import actions.StartupBackground
import app.home.recommend.TaskRunnable
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.IntentFilter
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Choreographer
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import app.boot.BootStartupCoordinator
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.HomeShortcut
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.domain.PageTurnStyles
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.platform.wallpaper.LauncherWallpaperHost
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.home.HomeRenderMode
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.lock.DeviceLockOverlay
import com.sydavex.launcher.ui.screensaver.ScreensaverView
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.settings.SettingsDestination
import com.sydavex.launcher.ui.tools.FileManagerScreen
import desktop.BackgroundConfig
import desktop.ClockConfig
import desktop.HeaderConfig
import desktop.MarqueeSnapshot
import desktop.SlotLayout
import device.AppUtils
import app.boost.overlay.FirstHomeReveal
import effects.FirstTopBarLayer
import effects.MarqueeController
import effects.RevealEffect
import app.boost.overlay.SurfaceHideCallback
import app.install.AppDownloadCoordinator
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlin.math.min
import app.launcher.callbacks.AllAppsReturnTrace
import app.launcher.callbacks.AppContainer
import app.launcher.callbacks.InputHandler
import launcher.LauncherController
import app.launcher.callbacks.LauncherDelayedAction
import app.launcher.callbacks.LauncherSetupTask
import app.launcher.callbacks.LauncherTask
import app.launcher.callbacks.NavCallbacks
import app.launcher.callbacks.RootFrameCallback
import app.launcher.callbacks.ShortcutReplacer
import app.launcher.callbacks.SwipeGestureHandler
import app.launcher.callbacks.ZeroPaddingInsetsListener
import layout.ThemeLayouts
import app.ui.misc.DialogTracker
import app.ui.misc.ToastHelper
import app.screensaver.IdleTimer
import app.screensaver.ScreensaverManager
import store.TouchRefreshHandler
import util.LauncherUtils
import app.wallpaper.WallpaperUtils
import widgets.WidgetsConfig

/**
 * Launcher 主界面窗体类。
 */
class LauncherActivity : Activity() {

    /**
     * Focus key to restore after a package change. render uses it only when focusSlotAt is later
     * than focusKeyAt and focusedSlot is set, or when focusedSlot is null.
     */
    private var pendingFocusKey: String? = null
    /**
     * Shortcuts last bound into the home slots, written after the slots are rebound.
     */
    private var boundShortcuts: List<HomeShortcut>? = null
    /**
     * Timestamp compared with focusSlotAt to choose between restoring focus by key or by slot.
     */
    private var focusKeyAt: Long = 0
    /**
     * Package list from slotPackages(themeId) at the last bind. A different list marks the slots
     * dirty.
     */
    private var lastSlotPackages: ArrayList<String>? = null
    /**
     * Timestamp of the last slot-focus request. When it is not later than focusKeyAt, slot
     * restoration wins.
     */
    private var focusSlotAt: Long = 0
    private var createdAt: Long = 0
    /**
     * layoutSignature of the desktop state at the last in-place render. A mismatch forces the full
     * rebuild path.
     */
    private var lastLayoutSignature: String? = null
    /**
     * Background last applied. isSameBackground compares against it to decide whether the all-apps
     * theme must be reapplied.
     */
    private var lastBackground: BackgroundConfig? = null
    /**
     * Created in onCreate. As a lateinit it throws if anything reads it before onCreate reaches
     * that point.
     */
    private lateinit var screensaver: IdleTimer
    /**
     * Header, clock and widget snapshots. render compares them to decide decor and widget
     * refreshes, and the settings preview path overwrites them.
     */
    private var lastHeader: HeaderConfig? = null
    private var lastClock: ClockConfig? = null
    private var lastWidgets: WidgetsConfig? = null

    /** 屏保全屏渲染视图 */
    private var screensaverView: ScreensaverView? = null
    /**
     * App list last bound into home. A change also rebinds the app-dependent slots.
     */
    private var lastHomeApps: List<AppItem>? = null

    /** 设备锁定态全局遮罩 */
    private var deviceLockOverlay: DeviceLockOverlay? = null

    /** 在此时间点之前屏蔽返回键 */
    private var backBlockedUntil: Long = 0
    /**
     * Theme id the all-apps screen was built with. Together with allAppsStandalone it decides
     * whether that screen can be refreshed in place.
     */
    private var allAppsThemeId: String? = null
    private var allAppsStandalone: Boolean? = null
    /**
     * Text-style key and page style from the last in-place render. A text-style change
     * disqualifies in-place reuse.
     */
    private var lastTextStyle: String? = null
    private var lastPageStyle: String? = null
    private var bootDone = false
    /**
     * Marquee snapshot last shown. Comparing it lets a marquee-only change skip decor work.
     */
    private var lastMarquee: MarqueeSnapshot? = null
    /**
     * Slot layouts at the last render, part of the sameLayout test together with
     * lastLayoutSignature.
     */
    private var lastSlotLayouts: List<SlotLayout>? = null
    private var bootScheduled = false
    private var revealEffect: RevealEffect? = null
    /**
     * One-shot guard so LauncherSetupTask is posted at most once per activity.
     */
    private var setupTaskPosted = false
    /**
     * Reset to zero each time the home reveal completes.
     */
    private var pendingRetries = 0
    private var bootCover: View? = null
    /**
     * Latest HomeRenderMode.isSimplified() reading and the value last applied to decor. A
     * difference between them forces a decor refresh.
     */
    private var homeRenderSimplified = false
    private var appliedHomeRenderSimplified = false
    private var settingsDestination: SettingsDestination? = null

    /**
     * Assigned first in onCreate from the application. Callbacks that may run early check
     * isInitialized before touching it.
     */
    lateinit var container: AppContainer
    /**
     * Set only after every helper and callback in onCreate has been constructed.
     */
    private var controllerReady = false
    lateinit var controller: LauncherController
    private var lastPauseAt: Long = 0
    /**
     * Parent of whichever screen view is mounted. A screen counts as shown when its parent is this
     * scaler.
     */
    private lateinit var scaler: TvScreenScaler
    private var resumedFlag = false
    private lateinit var wallpaperHost: LauncherWallpaperHost
    private var desktopLabelCache: String? = null
    /**
     * Keeps the scaler content invisible until the wallpaper's first frame or the forced timeout,
     * then runs onRevealed.
     */
    private var homeReveal: FirstHomeReveal? = null
    /**
     * Set only on API 24+ when the wallpaper had no first frame at creation. The root's
     * dispatchDraw posts the reveal task only while this equals that root.
     */
    private var rootLayout: FrameLayout? = null
    private var defaultKey: String? = null
    /**
     * Fallback focus key for the swipe-to-home handler when the theme reports zero slots;
     * "home_slot_0" is used if this is null.
     */
    private var defaultSlotKey: String? = null
    private var refreshHandler: TouchRefreshHandler? = null
    /**
     * While non-null, onRevealed skips preparing the all-apps slide.
     */
    private var queuedState: LauncherState? = null
    private var router: ShortcutReplacer? = null
    private var screenRouter: InputHandler? = null
    /**
     * Stays false until a HOME state renders with a home view available. Before that, HOME states
     * are only cached in deferredState.
     */
    private var firstRenderDone = false
    /**
     * Holds the BootStartupCoordinator built from preferences and this activity.
     */
    private var iconCache: BootStartupCoordinator? = null
    /**
     * One-shot guard for the icon preload done on the first deferred HOME render.
     */
    private var appsPrewarmed = false
    private var keyRouter: NavCallbacks? = null
    /**
     * Latest HOME state received before the home view existed, cleared once the first real render
     * happens.
     */
    private var deferredState: LauncherState? = null
    private var swipeGestures: SwipeGestureHandler? = null
    /**
     * Key from resolveScreenKey for the wallpaper applied at startup.
     */
    private var lastWallpaperKey: String? = null

    // ---------------------------------------------------------------------
    // 分屏入口视图
    // ---------------------------------------------------------------------
    private var homeScreen: HomeScreen? = null
    private var allAppsScreen: AllAppsScreen? = null
    private var marqueeController: MarqueeController? = null
    private var fileManagerScreen: FileManagerScreen? = null
    private var storageDir: File? = null
    private var settingsScreen: LauncherSettingsScreen? = null

    /**
     * Screen as of the last render. render reads it as the previous screen to choose transitions
     * and shortcuts.
     */
    private var currentScreen: LauncherScreen? = null
    /**
     * Latest state. render keeps the old value so isMarqueeOnlyChange can compare old and new.
     */
    private var launcherState: LauncherState? = null
    private var dialogOpen = false
    /**
     * Slot to refocus after a package change, weighed against pendingFocusKey by timestamp.
     */
    private var focusedSlot: Int? = null
    /**
     * Added to the static WallpaperUtils.listeners list in onCreate.
     */
    private val wallpaperListener: WallpaperUtils.Listener
    private val firstDeferred: Lazy<*>
    private val secondDeferred: Lazy<*>
    private var focusGained = false
    private val pendingKeyCodes = CopyOnWriteArrayList<Int>()
    private val pendingKeys = CopyOnWriteArrayList<String>()
    private val pendingTasks = ArrayList<Runnable>()
    /**
     * Wallpaper source seen at the last in-place render. When it differs, the all-apps screen
     * re-themes.
     */
    private var lastWallpaperSource: String? = null
    private val hideRunnable: LauncherDelayedAction
    private val coverRunnable: LauncherDelayedAction

    // ---------------------------------------------------------------------
    // USB 监听与热插拔刷新
    // ---------------------------------------------------------------------
    private val usbReceiver: BroadcastReceiver
    /**
     * Receives USB device attach and detach broadcasts. Unlike the media receiver, its filter
     * carries no data scheme.
     */
    private val hardwareUsbReceiver: BroadcastReceiver
    private val pendingCallback: Runnable
    private var lastThemeId: String = ""
    /**
     * Posted 280 ms after the home reveal. It is removed before each repost so at most one is
     * pending.
     */
    private val coverRemoveRunnable: LauncherDelayedAction
    /**
     * Registered with the static ScreensaverManager.listeners list in onCreate.
     */
    private val screensaverListener: ScreensaverManager.Listener

    /**
     * Order matters here. The instance and container come first, the controller next, then the
     * helpers that capture it, then the initial render, and broadcast receivers last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published first so companion lookups and the IdleTimer's instance === this check see
        // this activity.
        instance = this
        if (Logger.isLoggable(2)) {
            runCatching { "LauncherActivity onCreate" }
                .getOrElse { "<log message evaluation failed: $it>" }
        }
        // Applied here before content exists, and applied again right after setContentView
        // installs the root.
        applyImmersiveMode()

        // Casts the application to LauncherApplication, so any other Application class throws
        // ClassCastException here.
        val app = application as LauncherApplication
        container = app.container
        val appCatalog = container.appCatalog
        controller = LauncherController(appCatalog, container.preferences, container.desktopRepository)

        // Gets the replacement callback plus a closeDialog hook keyed by a dialog type string.
        router = ShortcutReplacer(
            container,
            controller,
            this::onShortcutsReplaced,
            { type: String -> closeDialog(type) }
        )

        // Receives back navigation, the controller's key dispatch and the settings opener as plain
        // callbacks.
        screenRouter = InputHandler(
            this::navigateBack,
            controller::dispatchKey,
            this::openSettings
        )

        iconCache = BootStartupCoordinator(container.preferences, this)

        // 首次冷启动（非重建）时标记开机启动待处理
        if (!container.preferences.bootTargetPackage().isBlank() && savedInstanceState == null) {
            container.preferences.sharedPreferences.edit().putBoolean("boot_startup_pending", true).commit()
        }

        // Phones and tablets are locked to sensor landscape. TV devices keep the manifest
        // orientation.
        if (!AppUtils.isTvDevice(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        val manager = getSystemService(WINDOW_SERVICE) as? WindowManager
        if (manager != null) {
            val point = Point()
            manager.defaultDisplay.getRealSize(point)
            // Passes the long side as width and the short side as height regardless of rotation.
            // For example, a real size of 1080x2340 becomes a design size of 2340x1080.
            TvScreenScaler.updateDesignSize(max(point.x, point.y), min(point.x, point.y), AppUtils.isTvDevice(this))
        }

        val sdk = Build.VERSION.SDK_INT
        // Non-TV only. API 28 and 29 use SHORT_EDGES, and API 30+ uses ALWAYS so content can draw
        // into the cutout on every edge.
        if (sdk >= 28 && !AppUtils.isTvDevice(this)) {
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode = if (sdk >= 30) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            window.attributes = attributes
        }

        val newScaler = TvScreenScaler(this)
        newScaler.setOwnsDesignWidth(true)
        scaler = newScaler

        wallpaperHost = LauncherWallpaperHost(this)

        // The listener goes into a static list shared beyond this activity's lifetime.
        WallpaperUtils.listeners.add(wallpaperListener)

        // Default desktop data is created only while setup is not yet done.
        if (!container.preferences.isSetupDone()) {
            container.desktopRepository.initDefaults()
        }

        val state = controller.state
        // Chooses the startup background from the desktop state, focused key, wallpaper source and
        // a slot-to-shortcut lookup. A null result falls back to the state's default background.
        val background = StartupBackground.resolve(
            state.desktopState,
            state.focusedKey,
            container.preferences.wallpaperSource(),
            { slot: Int -> shortcutFor(state, slot) }
        ) ?: state.desktopState.defaultBackground

        // When the built-in home background doesn't apply, the window itself gets the fallback
        // color so its first draw is not blank.
        if (!LauncherWallpaperHost.usesBuiltinHome(container.preferences, background)) {
            window.setBackgroundDrawable(ColorDrawable(LauncherWallpaperHost.BACKGROUND_COLOR))
        }

        // 界面构建前先铺好开机背景，避免白屏
        val host = wallpaperHost
        val preferences = container.preferences
        val builtinBootBg = LauncherWallpaperHost.usesBuiltinHome(preferences, background)
        val views = host.wallpaperViews
        val fallback = LauncherWallpaperHost.BACKGROUND_COLOR
        // The built-in drawable is loaded only when the built-in background applies. A null result
        // sends startup to the color branch below.
        val builtinDrawable: Drawable? = if (builtinBootBg) h.a_2.b(host.context, 2131230799) else null

        // Built-in path: the active image view is reset and shown at full alpha with the drawable,
        // and the host records that it is showing the built-in background.
        if (builtinBootBg && builtinDrawable != null) {
            host.setBackgroundColor(fallback)
            val activeImgView = views[host.activeIndex]
            LauncherWallpaperHost.resetImageLayout(activeImgView)
            activeImgView.setImageDrawable(builtinDrawable)
            activeImgView.alpha = 1f
            activeImgView.visibility = View.VISIBLE
            host.showingBuiltinBackground = true
        } else {
            // Picks the boot color in order: solid color if set, then the gradient start for type
            // "gradient", then a value computed from preferences. Each parse falls back to
            // BACKGROUND_COLOR on exception; a malformed string makes Color.parseColor throw
            // IllegalArgumentException, which yields the fallback.
            val bgConfig = preferences.backgroundConfig()
            val solidColorStr = bgConfig.solidColor()
            val colorInt = if (solidColorStr != null) {
                runCatching { Color.parseColor(solidColorStr) }.getOrDefault(fallback)
            } else if (bgConfig.type == "gradient") {
                runCatching { Color.parseColor(bgConfig.gradientStart) }.getOrDefault(fallback)
            } else {
                runCatching { kotlin.collections.C_2.a(preferences) }.getOrDefault(fallback)
            }

            host.setBackgroundColor(colorInt)
            // Every wallpaper view gets the color as its background. Views with no drawable also
            // get a ColorDrawable and are made visible, so none of them draws transparent.
            views.forEach { imgView ->
                imgView.setBackgroundColor(colorInt)
                if (imgView.drawable == null) {
                    imgView.setImageDrawable(ColorDrawable(colorInt))
                    imgView.alpha = 1f
                    imgView.visibility = View.VISIBLE
                }
            }
        }

        // Root container whose first draws trigger the home-reveal task and a one-time
        // Choreographer frame callback.
        val root = object : FrameLayout(this) {
            private var frameCallbackPosted = false
            private var revealPosted = false

            override fun dispatchDraw(canvas: Canvas) {
                super.dispatchDraw(canvas)
                // Posts the reveal task once, and only when all of these hold: this root is the
                // registered rootLayout, the activity is resumed, the reveal has finished, and a
                // home screen exists.
                if (rootLayout === this && !revealPosted && resumed) {
                    val presenter = homeReveal
                    if (presenter != null && presenter.revealed && homeScreen != null) {
                        revealPosted = true
                        post(TaskRunnable(this@LauncherActivity, 25, this))
                    }
                }
                // The frame callback is posted on the first draw only; the flag stops it from
                // being queued again.
                if (!frameCallbackPosted) {
                    frameCallbackPosted = true
                    Choreographer.getInstance()
                        .postFrameCallback(RootFrameCallback(this, this@LauncherActivity))
                }
            }
        }
        root.setBackgroundColor(LauncherWallpaperHost.BACKGROUND_COLOR)
        // With clipping off, scaled or animating children may draw outside their bounds.
        root.clipChildren = false
        root.clipToPadding = false

        if (sdk >= 30 && !AppUtils.isTvDevice(this)) {
            // On API 30+ non-TV devices, inset handling goes through ZeroPaddingInsetsListener.
            root.setOnApplyWindowInsetsListener(ZeroPaddingInsetsListener())
        }

        // Add order sets z-order: the wallpaper host sits under the scaler. Both fill the root (-1
        // is MATCH_PARENT).
        root.addView(wallpaperHost, FrameLayout.LayoutParams(-1, -1))
        root.addView(scaler, FrameLayout.LayoutParams(-1, -1))

        val overlayTag = "xile_marquee_surface_warmup"
        // Below API 21 only, adds a 0x0 translucent SurfaceView at index 0, ordered on top, unless
        // one with this tag already exists. It takes no focus, clicks or accessibility, and
        // SurfaceHideCallback receives its surface events.
        if (sdk < 21 && root.findViewWithTag<View>(overlayTag) == null) {
            val elevatedView = SurfaceView(root.context)
            elevatedView.tag = overlayTag
            elevatedView.setZOrderOnTop(true)
            elevatedView.holder.setFormat(PixelFormat.TRANSLUCENT)
            elevatedView.isFocusable = false
            elevatedView.isClickable = false
            elevatedView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            elevatedView.holder.addCallback(SurfaceHideCallback(elevatedView))
            root.addView(elevatedView, 0, FrameLayout.LayoutParams(0, 0))
        }

        setContentView(root)
        applyImmersiveMode()

        val presenter = FirstHomeReveal(scaler)
        homeReveal = presenter
        // On reveal, pendingRetries is cleared and the cover-removal task is rescheduled. If the
        // activity is alive, the controller exists and no state is queued, the all-apps slide is
        // prepared for HOME, unless all-apps is already mounted.
        presenter.onRevealed = onRevealed@{
            pendingRetries = 0
            val decorView = window.decorView
            decorView.removeCallbacks(coverRemoveRunnable)
            window.decorView.postDelayed(coverRemoveRunnable, 280L)
            if (LauncherUtils.isAlive(this) && ::controller.isInitialized && queuedState == null) {
                val apps = allAppsScreen
                if (apps != null && apps.parent === scaler) {
                    return@onRevealed
                }
                val current = controller.state
                if (currentScreen == LauncherScreen.HOME && SubScreenModes.usesSecondarySlide(false)) {
                    prepareAllAppsSlide(current)
                }
            }
        }
        // 首页先隐藏，超时后强制显示
        if (!presenter.started && !presenter.revealed) {
            presenter.started = true
            val target = presenter.target
            target.animate().setListener(null).cancel()
            target.alpha = 0f
            target.visibility = View.INVISIBLE
            presenter.host.postDelayed(presenter.forceReveal, 800L)
        }

        // The wallpaper's first frame normally triggers the reveal before the 800 ms fallback.
        wallpaperHost.setOnFirstFrameReady(presenter::onWallpaperReady)

        val wallpaperSource = container.preferences.wallpaperSource()
        // Playback is deferred unless the source is a remote or local URL that already has a local
        // copy.
        val deferPlayback = !WallpaperUtils.isRemoteOrLocalUrl(wallpaperSource) ||
            !WallpaperUtils.hasLocalCopy(this, wallpaperSource)
        wallpaperHost.setDeferColdStartPlayback(deferPlayback)

        // On API 24+ with no wallpaper frame yet, the renderer skips its first draw and rootLayout
        // is set, which enables the reveal hook in dispatchDraw.
        if (sdk >= 24) {
            val hostView = wallpaperHost
            if (!hostView.hasFirstFrame) {
                hostView.renderer.suppressFirstDraw = true
                rootLayout = root
            }
        }

        // The boot hold is set before preferences are applied, so it is in effect for this first
        // application.
        wallpaperHost.setHoldForBoot(shouldHoldForBoot())
        wallpaperHost.applyPreferences(container.preferences, background, true)
        lastWallpaperKey = resolveScreenKey(container.preferences.wallpaperSource(), background)

        // The marquee layer lives in a static holder and is reused across activity instances. A
        // new one is built only when none exists. It blocks descendant focus so it can never take
        // D-pad focus.
        val existingLayer = FirstTopBarLayer.layer
        if (existingLayer != null) {
            scaler.setMarqueeLayer(existingLayer)
        } else {
            val layer = FrameLayout(scaler.context)
            layer.isFocusable = false
            layer.isFocusableInTouchMode = false
            layer.isClickable = false
            layer.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            layer.clipChildren = false
            layer.clipToPadding = false
            layer.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            FirstTopBarLayer.layer = layer
            scaler.setMarqueeLayer(layer)
        }

        // Any marquee layer change now re-runs refreshMarquee on this activity.
        FirstTopBarLayer.onChanged = this::refreshMarquee

        // The timer may fire only while the activity is resumed, alive and still the published
        // instance, and while it or one of its dialogs has window focus. On timeout it calls
        // onStopHome.
        val idleTimer = IdleTimer(
            container.preferences,
            {
                resumed && instance === this && LauncherUtils.isAlive(this)
            },
            {
                hasWindowFocus() || hasFocusedDialog()
            }
        )
        idleTimer.onTimeout = { onStopHome() }
        screensaver = idleTimer

        ScreensaverManager.listeners.add(screensaverListener)

        // NavCallbacks reaches activity state only through these lambdas: screensaver visibility,
        // idle resets, the back-block deadline, the current screen, two app-launch handlers and
        // the mounted screen views.
        keyRouter = NavCallbacks(
            { screensaverView != null },
            { resetIdle() },
            { screensaver.reset() },
            { SystemClock.uptimeMillis() < backBlockedUntil },
            { controller.state.screen },
            { keyCode: Int ->
                val autoPkg = container.preferences.keyAppPackage(keyCode)
                var launched = false
                if (!autoPkg.isBlank()) {
                    val appItem = container.appCatalog.find(autoPkg)
                    if (appItem != null) {
                        launched = container.appLauncher.launch(appItem)
                    } else if (container.appLauncher.launchPackage(autoPkg)) {
                        launched = true
                    } else {
                        val packageDetail = runCatching {
                            packageManager.getPackageInfo(autoPkg, 0)
                        }.getOrNull()
                        if (packageDetail == null) {
                            container.preferences.clearKeyApp(keyCode)
                        }
                    }
                }
                launched
            },
            keyMapLaunch@{ event: KeyEvent ->
                val shortcutRule = container.keyMapStore.rules.firstOrNull { rule ->
                    rule.type == 1 && rule.keyCode == event.keyCode && !rule.packageName.isBlank()
                } ?: return@keyMapLaunch false

                val targetPkg = shortcutRule.packageName
                val cachedAppItem = container.appCatalog.find(targetPkg)
                // Tries, in order, the catalog item, launchPackage, then the package's launch
                // intent if it is installed. If all fail, it toasts "not installed" when there is
                // neither a download URL nor remote info, and otherwise starts
                // download-and-install. Once a rule matched, it always returns true.
                if (cachedAppItem != null && container.appLauncher.launch(cachedAppItem)) return@keyMapLaunch true
                if (!container.appLauncher.launchPackage(targetPkg)) {
                    val appExists = runCatching {
                        packageManager.getPackageInfo(targetPkg, 0)
                    }.getOrNull()
                    if (appExists != null) {
                        val launch = packageManager.getLaunchIntentForPackage(targetPkg)
                        if (launch != null) {
                            if (runCatching { startActivity(launch) }.isSuccess) return@keyMapLaunch true
                        }
                    }

                    val displayName = shortcutRule.label.ifBlank { targetPkg }
                    if (shortcutRule.downloadUrl.isBlank() && AppDownloadCoordinator.getRemoteInfo(targetPkg) == null) {
                        ToastHelper.show(this, "$displayName 未安装")
                    } else {
                        ToastHelper.show(this, "正在为您安装 $displayName…")
                        AppDownloadCoordinator.startDownloadAndInstall(
                            this, targetPkg, displayName, shortcutRule.downloadUrl, shortcutRule.checksum
                        )
                    }
                }
                true
            },
            { settingsScreen },
            { homeScreen },
            { allAppsScreen },
            { currentFocus }
        )

        swipeGestures = SwipeGestureHandler(
            this,
            { window.decorView.height },
            { if (::controller.isInitialized) controller.state.screen else null },
            {
                val apps = allAppsScreen
                // All-apps counts as scrolled to the top when scrollY is at most 8 px.
                apps != null && apps.scrollView.scrollY <= 8
            },
            {
                val desktopState = controller.state.desktopState
                // Opens the sub-screen through controller.openScreen unless the desktop's
                // subScreenMode disables it. The standalone flag comes from shouldOpenStandalone.
                if (!SubScreenModes.isDisabled(desktopState.subScreenMode)) {
                    controller.openScreen(
                        6,
                        false,
                        SubScreenModes.shouldOpenStandalone(desktopState.subScreenMode),
                        null
                    )
                }
            },
            {
                // Picks the home focus key for the entry column clamped to [0, slotCount-1]. For
                // example, with 5 slots and column 7 the slot is 4, giving "home_all_apps" if slot
                // 4 opens all apps and "home_slot_4" otherwise. In APP_PICKER a null pickerSlot
                // becomes 6 before clamping.
                val current = controller.state
                val slotCount = ThemeLayouts.slotCount(current.desktopState, container.preferences.themeId())
                val entryColumn = if (current.screen == LauncherScreen.APP_PICKER) {
                    current.pickerSlot ?: 6
                } else {
                    current.entryColumn
                }
                val targetKey = if (slotCount > 0) {
                    val lastSlot = (slotCount - 1).coerceAtLeast(0)
                    val targetSlot = entryColumn.coerceIn(0, lastSlot)
                    val shortcut = current.shortcuts.getOrNull(targetSlot)
                    if (shortcut != null && shortcut.opensAllApps && targetSlot == lastSlot) {
                        "home_all_apps"
                    } else {
                        "home_slot_$targetSlot"
                    }
                } else {
                    defaultSlotKey ?: "home_slot_0"
                }
                controller.focusKey(targetKey)
            }
        )

        // A touch refresh reloads controller data and, once the container exists, schedules a
        // device report in 1500 ms.
        refreshHandler = TouchRefreshHandler(this) {
            controller.refresh()
            if (::container.isInitialized) {
                container.deviceReporter.scheduleReport(1500L, false)
            }
        }

        controllerReady = true

        val boundController = controller
        // A released controller gets no listener. Otherwise render is bound and called
        // synchronously with the current state, so the first frame reflects it.
        if (!boundController.isReleased) {
            boundController.renderListener = ::render
            render(boundController.state)
        }

        // Intent handling runs after the initial render.
        handleIntent(intent)

        // Media broadcasts carry file: data URIs. Without the "file" scheme in the filter they
        // would not match.
        val usbFilter = IntentFilter(Intent.ACTION_MEDIA_MOUNTED).apply {
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_REMOVED)
            addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
            addAction(Intent.ACTION_MEDIA_EJECT)
            addDataScheme("file")
        }
        registerReceiver(usbReceiver, usbFilter)

        val hwIntentFilter = IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED").apply {
            addAction("android.hardware.usb.action.USB_DEVICE_DETACHED")
        }
        registerReceiver(hardwareUsbReceiver, hwIntentFilter)
    }

    /**
     * 是否有属于本窗体、且持有窗口焦点的对话框正在显示。
     */
    private fun hasFocusedDialog(): Boolean {
        val dialogs = DialogTracker.activeDialogs
        // Iteration is synchronized on the shared tracker list.
        return synchronized(dialogs) {
            dialogs.any { dialog ->
                if (!dialog.isShowing) return@any false
                val decor = dialog.window?.peekDecorView()
                if (decor == null || !decor.hasWindowFocus()) return@any false
                val owner = dialog.ownerActivity
                if (owner != null) return@any owner === this
                var context: Context = dialog.context
                while (context is ContextWrapper) {
                    if (context is Activity) return@any context === this
                    val base = context.baseContext
                    // Stops the context walk on a null or self-referencing base, so the loop
                    // cannot spin forever.
                    if (base == null || base === context) return@any false
                    context = base
                }
                false
            }
        }
    }

    /**
     * 根据控制器状态刷新界面，尽量复用已挂载的首页。
     */
    private fun render(state: LauncherState) {
        // The old state is kept before overwriting so the marquee-only comparison can see both.
        val previous = launcherState
        launcherState = state
        // Fast path: when home is mounted and current, and only marquee data changed, it updates
        // wallpaper, home state and marquee, then returns. Views and focus are left untouched.
        if (homeScreen?.parent === scaler && currentScreen == LauncherScreen.HOME &&
            LauncherUtils.isMarqueeOnlyChange(previous, state)
        ) {
            applyWallpaper(state)
            homeScreen?.let { home ->
                home.state = state
                home.recommendationBinder.desktopState = state.desktopState
            }
            lastMarquee = state.desktopState.marquee.snapshot()
            refreshMarquee()
            if (Logger.isLoggable(2)) {
                runCatching { "render marquee-only: home/wallpaper/focus retained" }
                    .getOrElse { "<log message evaluation failed: $it>" }
            }
            return
        }

        applyWallpaper(state)
        val prev = currentScreen
        // A full render is needed when the previous screen was THEME, or when lastThemeId is
        // non-blank and differs. For example, going from theme "a" to "b" on HOME gives true,
        // while the same theme gives false.
        val fullRender = !(prev != LauncherScreen.THEME &&
            (lastThemeId.isBlank() || lastThemeId == state.desktopState.themeId))

        // 首页尚未创建时，先缓存状态并预热图标
        if (!firstRenderDone && state.screen == LauncherScreen.HOME && homeScreen == null) {
            deferredState = state
            currentScreen = LauncherScreen.HOME
            if (!appsPrewarmed) {
                appsPrewarmed = true
                val packages = ArrayList<String>()
                for (shortcut in state.shortcuts) {
                    packages.addAll(shortcut.packageCandidates)
                }
                container.iconPreloader.preload(packages)
                window.decorView.postDelayed(LauncherTask(this, 7), 2500L)
            }
            return
        }

        // A page style is looked up only for the ALL_APPS to HOME return; otherwise it stays null.
        val pageStyle = if (prev == LauncherScreen.ALL_APPS && state.screen == LauncherScreen.HOME) {
            currentPageStyle()
        } else {
            null
        }
        // The third argument is true only for a "cover" return to an existing home with the same
        // theme, secondary slide mode, and all-apps still attached.
        prepareRender(
            state,
            fullRender || prev == null,
            pageStyle == "cover" && state.desktopState.themeId == lastThemeId && homeScreen != null &&
                SubScreenModes.usesSecondarySlide(allAppsStandalone == true) && isAttached(allAppsScreen)
        )
        // The first real render clears the deferred state and posts the setup task once.
        if (!firstRenderDone) {
            firstRenderDone = true
            deferredState = null
            if (!setupTaskPosted) {
                setupTaskPosted = true
                val appContext = applicationContext
                window.decorView.post(LauncherSetupTask(this, appContext))
            }
        }
        // After a non-full screen change, the back key is ignored for 140 ms; a full render clears
        // the block. For example, a change at uptime 10000 blocks back until 10140.
        if (prev != null && prev != state.screen) {
            backBlockedUntil = if (fullRender) 0L else SystemClock.uptimeMillis() + 140L
        }

        // Staying in settings only previews on home and caches header, clock and widgets. Because
        // the caches are updated here, a later HOME render will not count those fields as changed.
        if (prev == LauncherScreen.SETTINGS && state.screen == LauncherScreen.SETTINGS && settingsScreen != null) {
            lastWidgets = state.desktopState.widgets
            lastClock = state.desktopState.clock
            lastHeader = state.desktopState.header
            homeScreen?.let { HomeScreen.applySettingsPreview(state.desktopState, it) }
            currentScreen = state.screen
            return
        }
        // Settings is closed before any other screen is handled.
        if (prev == LauncherScreen.SETTINGS && state.screen != LauncherScreen.SETTINGS) {
            closeSettings()
        }
        // Screens whose enum ordinal is 4, 5, 7, 8, 9 or 10 are left alone when the same screen
        // renders again.
        val selfManagedScreen = when (state.screen.ordinal) {
            4, 5, 7, 8, 9, 10 -> true
            else -> false
        }
        if (prev == state.screen && selfManagedScreen) {
            return
        }

        // Re-rendering the file manager only reloads it.
        if (prev == LauncherScreen.FILE_MANAGER && state.screen == LauncherScreen.FILE_MANAGER &&
            fileManagerScreen != null
        ) {
            currentScreen = state.screen
            fileManagerScreen?.reload()
            return
        }

        // In all-apps, a blank theme id falls back to preferences. If apps, theme and standalone
        // flag all match, it refreshes. If only the apps changed, it submits the new list. A theme
        // or standalone change falls through to a rebuild.
        if ((prev == LauncherScreen.ALL_APPS || prev == LauncherScreen.SETTINGS) &&
            state.screen == LauncherScreen.ALL_APPS && allAppsScreen != null
        ) {
            var appsThemeId = state.desktopState.themeId
            if (appsThemeId.isBlank()) {
                appsThemeId = container.preferences.themeId()
            }
            val sameTheme = appsThemeId == allAppsThemeId
            val sameApps = state.apps == lastAllApps
            val sameStandalone = state.standaloneApps == allAppsStandalone
            if (sameApps && sameTheme && sameStandalone) {
                allAppsScreen?.refresh()
                return
            }
            if (sameTheme && sameStandalone) {
                allAppsScreen?.submitApps(state.apps)
                lastAllApps = state.apps
                return
            }
        }

        val themeId = state.desktopState.themeId
        // The same theme lets the mounted home screen be reused instead of rebuilt.
        val sameThemeId = themeId == lastThemeId
        if (sameThemeId) {
            // Covers returns to an existing home from any of these screens.
            if ((prev == LauncherScreen.HOME || prev == LauncherScreen.SETTINGS ||
                    prev == LauncherScreen.FILE_MANAGER || prev == LauncherScreen.ALL_APPS ||
                    prev == LauncherScreen.APP_PICKER || prev == LauncherScreen.WALLPAPER ||
                    prev == LauncherScreen.THEME || prev == LauncherScreen.PIN_LOCK ||
                    prev == LauncherScreen.WEATHER || prev == LauncherScreen.ABOUT ||
                    prev == LauncherScreen.SCREENSAVER) &&
                state.screen == LauncherScreen.HOME && homeScreen != null
            ) {
                val style = pageStyle ?: currentPageStyle()
                // The slide animation plays only for an animated style, coming from ALL_APPS, in
                // secondary slide mode.
                val animate = PageTurnStyles.isAnimated(style) && prev == LauncherScreen.ALL_APPS &&
                    SubScreenModes.usesSecondarySlide(allAppsStandalone == true)
                val startedAt = SystemClock.uptimeMillis()
                if (prev == LauncherScreen.ALL_APPS && Logger.isLoggable(2)) {
                    runCatching {
                        "page-turn home<-apps start style=$style animate=$animate homeAttached=" +
                            (homeScreen?.parent === scaler) + " first=" + !firstRenderDone
                    }.getOrElse { "<log message evaluation failed: $it>" }
                }

                // 需要重新挂载首页或播放翻页动画
                if (homeScreen?.parent !== scaler || animate) {
                    homeScreen?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    homeScreen?.findFocus()?.clearFocus()
                    fileManagerScreen = null
                    if (::wallpaperHost.isInitialized) {
                        wallpaperHost.setSubScreenSettled(false)
                        LauncherWallpaperHost.refreshAfterSubScreen(wallpaperHost)
                    }
                    if (animate) {
                        homeScreen?.prepareSlideIn()
                        val now = SystemClock.uptimeMillis()
                        // Back stays blocked for the transition plus 40 ms; a 300 ms style blocks
                        // it for 340 ms.
                        backBlockedUntil = TvScreenScaler.transitionDurationMs(style) + now + 40L
                        scaler.transition(
                            homeScreen!!,
                            TvScreenScaler.TransitionDirection.BACKWARD,
                            true,
                            PageTurnStyles.keepsOutgoing(style),
                            style,
                            isAttached(allAppsScreen),
                            AllAppsReturnTrace(this, state, prev, startedAt)
                        )
                    } else {
                        if (homeScreen?.parent !== scaler) {
                            scaler.setDesignView(homeScreen!!)
                        }
                    }
                }

                val packages = slotPackages(themeId)
                val changed = changedSlots(state, packages)
                val noSlotChanges = changed.isEmpty()
                val samePackages = packages == lastSlotPackages
                val sameSlotLayouts = state.desktopState.slotLayouts() == lastSlotLayouts
                val sameLayout = layoutSignature(state.desktopState) == lastLayoutSignature && sameSlotLayouts
                val backgroundKept = isSameBackground(state.desktopState.background(), lastBackground)
                val family = ThemeLayouts.family(themeId)
                // A changed background rules out in-place reuse only for the "kids_toy" and "ktv"
                // theme families.
                val backgroundCompatible = !(!backgroundKept && (family == "kids_toy" || family == "ktv"))
                val sameHeader = isSameHeader(state.desktopState.header, lastHeader)
                // Both clocks are normalized before comparing. While lastClock is null, the
                // comparison is against null.
                val sameClock = normalizeClock(state.desktopState.clock) == lastClock?.let { normalizeClock(it) }
                val sameWidgets = state.desktopState.widgets == lastWidgets
                val sameHomeApps = state.apps == lastHomeApps
                val wallpaperSource = container.preferences.wallpaperSource()
                val sameTextStyle = state.desktopState.textStyleKey() == lastTextStyle
                val samePageStyle = state.desktopState.pageStyle == lastPageStyle
                val sameMarquee = state.desktopState.marquee.snapshot() == lastMarquee
                homeScreen?.let { home ->
                    home.state = state
                    home.recommendationBinder.desktopState = state.desktopState
                }
                if (!samePageStyle && Logger.isLoggable(2)) {
                    runCatching {
                        "page animation style " + lastPageStyle + " -> " + state.desktopState.pageStyle +
                            " (home kept, live style=" + livePageStyle() + ")"
                    }.getOrElse { "<log message evaluation failed: $it>" }
                }
                val simplified = HomeRenderMode.isSimplified()
                homeRenderSimplified = simplified
                // modeChanged flags a simplified-mode switch not yet applied to decor.
                val modeChanged = appliedHomeRenderSimplified != simplified

                // In-place update path: same theme, layout, text style and a compatible
                // background.
                if (sameThemeId && sameLayout && backgroundCompatible && sameTextStyle) {
                    if (wallpaperSource != lastWallpaperSource || !backgroundKept) {
                        allAppsScreen?.applyTheme(state.desktopState)
                    }
                    lastWallpaperSource = wallpaperSource
                    lastBackground = state.desktopState.background()
                    lastPageStyle = state.desktopState.pageStyle
                    // Slots are dirty unless the apps, changed slots and slot packages are all
                    // unchanged. The focused view is captured before rebinding, while it still
                    // exists.
                    val slotsDirty = !(sameHomeApps && noSlotChanges && samePackages)
                    val focusedView: View? = if (slotsDirty) homeScreen?.findFocus() else null
                    if (slotsDirty) {
                        val bindStart = SystemClock.uptimeMillis()
                        homeScreen?.bindApps(state.apps, state)
                        // A new app list also rebinds the slots that depend on apps, on top of the
                        // changed ones.
                        val slots = if (!sameHomeApps) changed + appDependentSlots(state) else changed
                        for (slot in slots) {
                            homeScreen?.bindSlot(slot, shortcutFor(state, slot), state)
                        }
                        boundShortcuts = state.shortcuts
                        lastSlotPackages = packages
                        lastHomeApps = state.apps
                        if (prev == LauncherScreen.ALL_APPS && Logger.isLoggable(2)) {
                            runCatching {
                                "page-turn home<-apps bind-shortcuts slots=" + slots.size + " sameApps=" +
                                    sameHomeApps + ' ' + (SystemClock.uptimeMillis() - bindStart) + "ms"
                            }.getOrElse { "<log message evaluation failed: $it>" }
                        }
                        // New apps are pushed to all-apps. While home shows, descendant focus is
                        // blocked so all-apps cannot take focus, and its scroll is reset. With no
                        // push, the slide is prepared if all-apps is unmounted.
                        if (allAppsScreen != null && state.apps != lastAllApps) {
                            if (state.screen == LauncherScreen.HOME) {
                                allAppsScreen?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                            }
                            allAppsScreen?.submitApps(state.apps)
                            if (state.screen == LauncherScreen.HOME) {
                                allAppsScreen?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                                allAppsScreen?.let { resetAllAppsScroll(it) }
                            }
                            lastAllApps = state.apps
                        } else {
                            val apps = allAppsScreen
                            if (!(apps != null && apps.parent === scaler)) {
                                if (SubScreenModes.usesSecondarySlide(false)) {
                                    prepareAllAppsSlide(state)
                                }
                            }
                        }
                    }
                    if (!sameHeader || !sameClock || !sameWidgets || !sameMarquee || modeChanged) {
                        // If only widgets changed, decor refreshes only when home asks for it; a
                        // header, clock or mode change always refreshes decor. For example, a pure
                        // marquee change gives false, so only refreshMarquee runs.
                        val refreshDecor = if (sameHeader && sameClock && !modeChanged) {
                            !sameWidgets && homeScreen?.needsDecorRefresh(state.desktopState) == true
                        } else {
                            true
                        }
                        lastHeader = state.desktopState.header
                        lastClock = state.desktopState.clock
                        lastWidgets = state.desktopState.widgets
                        appliedHomeRenderSimplified = simplified
                        lastMarquee = state.desktopState.marquee.snapshot()
                        if (refreshDecor) {
                            homeScreen?.applyDecor(state.desktopState)
                        }
                        if (!sameWidgets) {
                            homeScreen?.applyWidgets(state.desktopState, false)
                        }
                        refreshMarquee()
                    }
                    // Restores focus after any visible change, then records the screen and
                    // returns.
                    if (slotsDirty || !sameHeader || !sameClock || !sameWidgets || !sameMarquee || modeChanged) {
                        val focusedSlotChanged = changed.any { slot ->
                            controller.slotKey(slot) == state.focusedKey
                        }
                        val home = homeScreen
                        val hadFocus = focusedView != null && focusedView.isFocused ||
                            focusedView != null && focusedView.hasFocus()
                        val focusedKey = state.focusedKey
                        val keyFocused = focusedKey != null && home != null &&
                            home.focusEngine?.find(focusedKey)?.view()?.isFocused == true
                        // focusInside means focus is on the captured view, the key's view or a
                        // slot. focusIdle lets restoration override focus that home reports as
                        // idle.
                        val focusInside = hadFocus || keyFocused || (home != null && home.hasFocusedSlot())
                        val focusIdle = !hadFocus && !keyFocused && home != null && home.isFocusIdle()
                        // 包安装后恢复焦点：优先按槽位，其次按焦点键
                        if (!animate) {
                            val slot = focusedSlot
                            // Slot restoration wins when focusSlotAt is not later than focusKeyAt,
                            // or when no key is pending. It acts only if focus is outside home,
                            // idle, or already on that slot.
                            if ((focusSlotAt <= focusKeyAt || pendingFocusKey == null) && slot != null) {
                                if (!focusInside || focusIdle || home != null && home.isSlotFocused(slot)) {
                                    if (Logger.isLoggable(2)) {
                                        runCatching { "render PACKAGE_ADDED restore focus to slot=$slot" }
                                            .getOrElse { "<log message evaluation failed: $it>" }
                                    }
                                    home?.focusSlot(slot)
                                }
                            } else {
                                val key = pendingFocusKey
                                if (key != null) {
                                    if (!focusInside || focusIdle || isKeyFocused(key)) {
                                        if (Logger.isLoggable(2)) {
                                            runCatching { "render PACKAGE_ADDED restore focus to key=$key" }
                                                .getOrElse { "<log message evaluation failed: $it>" }
                                        }
                                        home?.focusKey(key)
                                    }
                                } else if (!focusInside || focusIdle) {
                                    // If the focused slot was rebound, the same key is refocused
                                    // by a posted task. Otherwise the return focus target is
                                    // resolved and pending focus cleared.
                                    if (focusedSlotChanged) {
                                        val targetKey = state.focusedKey
                                        home?.post(KeyedTask(home, 15, targetKey))
                                    } else {
                                        val targetKey = resolveReturnFocus(state.desktopState, prev, state.focusedKey)
                                        clearPendingFocus()
                                        home?.post(TaskRunnable(home, 20, targetKey))
                                    }
                                }
                            }
                        }
                        currentScreen = state.screen
                        if (SubScreenModes.usesSecondarySlide(false)) {
                            prepareAllAppsSlide(state)
                        }
                        return
                    }
                }

                // Reached when everything matched and nothing was dirty: only decor catches up,
                // and a home that wasn't kept is reset and refocused.
                if (sameThemeId && noSlotChanges && samePackages && sameLayout && backgroundCompatible &&
                    sameHomeApps && sameWidgets && sameTextStyle
                ) {
                    if (wallpaperSource != lastWallpaperSource || !backgroundKept) {
                        allAppsScreen?.applyTheme(state.desktopState)
                    }
                    lastWallpaperSource = wallpaperSource
                    lastBackground = state.desktopState.background()
                    if (!sameHeader || !sameClock || !sameMarquee || modeChanged) {
                        lastHeader = state.desktopState.header
                        lastClock = state.desktopState.clock
                        appliedHomeRenderSimplified = simplified
                        lastMarquee = state.desktopState.marquee.snapshot()
                        homeScreen?.applyDecor(state.desktopState)
                        refreshMarquee()
                    }
                    // Home counts as kept only if it was already current and mounted; then focus
                    // stays where it is.
                    val homeKept = prev == LauncherScreen.HOME && homeScreen?.parent === scaler
                    if (!homeKept && !animate) {
                        homeScreen?.resetForReturn()
                        refreshMarquee()
                        val targetKey = resolveReturnFocus(state.desktopState, prev, state.focusedKey)
                        clearPendingFocus()
                        homeScreen?.restoreFocus(targetKey, "return-from-overlay")
                    }
                    currentScreen = state.screen
                    if (SubScreenModes.usesSecondarySlide(false)) {
                        prepareAllAppsSlide(state)
                    }
                    return
                }
            }
        }

        // Fallback: a full switch to the state's screen view.
        currentScreen = state.screen
        val screenChanged = prev != state.screen
        // Leaving HOME aborts any pending first reveal.
        if (state.screen != LauncherScreen.HOME) {
            homeReveal?.abort("navigate")
        }
        when (state.screen) {
            LauncherScreen.FILE_MANAGER -> showFileManager()
            LauncherScreen.WALLPAPER -> showWallpaper()
            LauncherScreen.THEME -> showTheme()
            LauncherScreen.SETTINGS -> showSettings()
            LauncherScreen.PIN_LOCK -> showPinLock()
            // All-apps is told whether it came from HOME. APP_PICKER reuses all-apps in picker
            // mode, never standalone.
            LauncherScreen.ALL_APPS -> showAllApps(state, false, state.standaloneApps, prev == LauncherScreen.HOME)
            LauncherScreen.APP_PICKER -> showAllApps(state, true, false, false)
            LauncherScreen.WEATHER -> showWeather()
            LauncherScreen.ABOUT -> showAbout()
            LauncherScreen.SCREENSAVER -> showScreensaver()
            LauncherScreen.HOME -> showHome(state, true, prev)
            else -> Unit
        }
        // After a screen change, KeyedTask 16 runs with the new screen 220 ms later.
        if (screenChanged) {
            val target = state.screen
            window.decorView.postDelayed(KeyedTask(this, 16, target), 220L)
        }
    }

    /**
     * Process-wide access to the live launcher window. Both fields are volatile so other threads
     * see updates.
     */
    companion object {
        @Volatile
        var instance: LauncherActivity? = null

        @Volatile
        var resumed = false

        /**
         * Returns null when no instance is published or the published one is no longer alive.
         */
        fun current(): LauncherActivity? {
            val activity = instance
            return if (activity == null || !LauncherUtils.isAlive(activity)) null else activity
        }

        /**
         * True only for a live instance while the resumed flag is set.
         */
        fun isActive(): Boolean {
            val activity = instance
            if (activity != null) {
                if (LauncherUtils.isAlive(activity) && resumed) {
                    return true
                }
            }
            return false
        }
    }
}
