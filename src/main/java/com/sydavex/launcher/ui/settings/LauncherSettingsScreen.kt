/*
 * Builds the full-screen settings view: a left container holds the sidebar and a content host, and
 * an overlay host sits on top of both. Expanding a destination shrinks the sidebar to 96 px,
 * widens the container to 624 px and swaps in a panel from createPanel; collapsing reverses this.
 * The flags detailOpen, sidebarCollapsed and openDestination, plus the pending Wi-Fi fields, steer
 * focusSearch, which decides whether a left key from the content reopens the Wi-Fi panel or
 * collapses back to the sidebar. clearContent must run before any panel swap, since it drops
 * overlays, hides the soft keyboard and hands focus back to the live panel.
 */
package com.sydavex.launcher.ui.settings

import android.graphics.Color
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import app.boost.BoostPreparation
import app.boost.BoostResult
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.platform.network.WifiConnectionController
import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog
import app.common.AppUtils
import app.launcher.DesktopConfigStore
import app.filebrowser.FileAndOverlayAction
import app.dialog.UiActionRunner
import app.iconloader.IconLoader
import app.iconloader.DispatchRunnable
import app.network.FunctionRefAdapter
import app.network.CandidateRefFunction
import app.boost.overlay.ReceiverFunctionRef
import app.home.recommend.MultiActionLambda
import app.settings.DeviceInfoTask
import app.settings.PanelFocusRunnable
import app.settings.ScrollToSelectedLambda
import app.settings.SettingsActions
import app.settings.SettingsConnectivityListener
import app.settings.SettingsNavigation
import app.settings.SettingsScreenTask
import app.settings.ThemeColors
import app.settings.WifiOverlayFactory
import platform.time.SystemTimeSyncManager
import app.wallpaper.FileOpener2
import app.wifi.connection.WifiAccessPoint

/**
 * 设置界面的总控页面。
 * 负责侧边栏与内容区域的布局和切换、焦点流转与返回逻辑，并按 SettingsDestination 创建对应的设置面板。
 *
 * @see WifiConnectionController
 * @see SettingsContentPanel 设置二级页面的面板视图。
 * @see SettingsSidebar 设置主界面的左侧导航栏。
 * @see SettingsDestination 设置项的跳转目标定义。
 */
class LauncherSettingsScreen(
    activity: LauncherActivity,
    val apps: List<AppItem>,
    val preferences: DesktopConfigStore,
    val iconLoader: IconLoader,
    val appCallbacks: SettingsActionListener,
    /** 打开设置时要定位的设置项 */
    val lastActiveDestination: SettingsDestination?,
    launchedFromScreensaverPicker: Boolean
) : FrameLayout(activity) {

    /** 左侧导航栏 */
    val sidebar: SettingsSidebar

    /**
     * 内容面板容器：初始隐藏，在外层容器中左移 104 像素，承载当前设置项的面板。
     */
    val contentHost: FrameLayout

    /**
     * 侧边栏与内容面板的外层容器，位于屏幕左侧。
     * */
    val sidebarContainer: FrameLayout

    /**
     * 覆盖视图容器
     * */
    val overlayHost: FrameLayout

    /**
     * Built from the application context and passed into every WifiSettingsPanel that createPanel
     * builds.
     */
    val wifiController: WifiConnectionController

    /**
     * 侧边栏当前选中的设置项，收起内容面板时焦点回到此项。
     * */
    var apnDestination: SettingsDestination?

    var detailOpen = false
    /**
     * Set only when init opens a destination straight away; collapseToSidebar clears it.
     * openWifiPanelDefault and applyPendingWifi go ahead only when this or detailOpen is true.
     */
    var sidebarCollapsed = false

    /**
     * Destination currently expanded in the content host; restoreNetworkPanel acts only when this
     * is NETWORK.
     */
    var openDestination: SettingsDestination? = null
    /**
     * Set by showDestination and cleared by collapseToSidebar.
     */
    var selectedDestination: SettingsDestination? = null
    /**
     * Consumed once by focusPanel, which reads it and resets it to false, so a ScreensaverPanel
     * scrolls to its selection only the first time it is focused.
     */
    var screensaverFlag: Boolean

    /**
     * When true, a left key from the content area reopens the Wi-Fi panel on its ethernet row
     * instead of collapsing. expandToDestination, collapseToSidebar and openWifiPanelDefault clear
     * it.
     */
    var pendingWifiLoad = false
    /**
     * Access point whose SSID row is focused when the left key reopens the Wi-Fi panel.
     * focusSearch checks it before pendingWifiLoad, so it wins when both are set.
     */
    var pendingWifiTarget: WifiAccessPoint? = null
    /**
     * clearContent returns early only when this is null and the overlay host is empty, and it
     * always resets this to null.
     */
    var pendingCallback: (() -> Any?)? = null

    /**
     * Holds the current panel only while it is a WifiSettingsPanel; every other createPanel branch
     * nulls it. openWifiPanel reuses it rather than building a new one.
     */
    var wifiPanel: WifiSettingsPanel? = null
    /**
     * Holds the current panel only while it is an AppDirectPanel, so clearContent can return focus
     * to it.
     */
    var appDirectPanel: AppDirectPanel? = null

    /**
     * Added to SettingsMenuSync.listeners in init and removed in onDetachedFromWindow.
     */
    val wifiListener: ScreenRefreshLambda
    /**
     * Run at once in onAttachedToWindow when a window token exists, and unscheduled on detach.
     */
    val refreshRunnable: PeriodicTimeCheck
    /**
     * Registered with SystemTimeSyncManager only while the view is attached.
     */
    val preferenceListener: SettingsConnectivityListener

    /** 收起侧边栏并在内容区展开指定设置项 */
    fun expandToDestination(destination: SettingsDestination) {
        // Clearing both pending Wi-Fi fields means a left key from the new panel collapses to the
        // sidebar instead of reopening Wi-Fi.
        pendingWifiTarget = null
        pendingWifiLoad = false
        detailOpen = true
        openDestination = destination
        sidebar.setCollapsed(true, destination)
        // The container becomes 624 px wide, which is the content host's 104 px left margin plus
        // its 520 px width; the sidebar shrinks to 96 px inside that margin.
        sidebar.layoutParams = FrameLayout.LayoutParams(sidebarCollapsedWidth, -1)

        sidebarContainer.layoutParams = FrameLayout.LayoutParams(624, PANEL_HEIGHT).apply {
            leftMargin = 28
            topMargin = 30
        }
        // Overlays are dropped before the panel swap so none outlives the panel it belonged to.
        clearContent()
        contentHost.removeAllViews()
        contentHost.visibility = VISIBLE
        // The content starts 30 px to the left and fully transparent; the posted IndexedTask runs
        // after the current layout pass.
        contentHost.translationX = -30f
        contentHost.alpha = 0f
        contentHost.post(DispatchRunnable(this, 22, destination))
    }

    /** 关闭内容面板并恢复展开的侧边栏 */
    fun collapseToSidebar() {
        // Does nothing when no detail is open, so repeated calls have no extra effect.
        if (!detailOpen) return
        pendingWifiTarget = null
        pendingWifiLoad = false
        detailOpen = false
        sidebarCollapsed = false
        openDestination = null
        // All open-state fields are reset before the exit animation starts, so focusSearch sees
        // the collapsed state at once.
        selectedDestination = null
        wifiPanel = null
        appDirectPanel = null
        clearContent()
        // The content slides 24 px left and fades out over 180 ms; SettingsScreenTask(this, 1)
        // runs when the animation ends.
        contentHost.animate()
            .translationX(-24f)
            .alpha(0f)
            .setDuration(180L)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction(SettingsScreenTask(this, 1))
            .start()
        sidebar.setCollapsed(false)
        sidebar.layoutParams = FrameLayout.LayoutParams(sidebarExpandedWidth, -1)
        // Restores the container to the 412 px sidebar width at the same 28/30 px margins that
        // init uses.
        sidebarContainer.layoutParams = FrameLayout.LayoutParams(sidebarExpandedWidth, PANEL_HEIGHT).apply {
            leftMargin = 28
            topMargin = 30
        }
        // Scrolls back to apnDestination, the item focusSearch also returns as the next focus
        // target after collapsing.
        sidebar.scrollToDestination(apnDestination)
    }

    /** Applies a changed theme mode (light/dark/auto) to the open screen. */
    fun onThemeAppearanceChanged() = refreshScreen(this)

    /** Opens the app picker for digit key index. */
    fun presentAppDirectPicker(index: Int) = showAppPicker(this, index)

    /** 为 true 时阻止侧边栏的子视图获得焦点 */
    fun setDescendantFocus(enabled: Boolean) {
        // openWifiPanel calls this with true, so sidebar items cannot take focus while the Wi-Fi
        // panel is rebuilt; clearContent reverses this on the container.
        sidebar.descendantFocusability = if (enabled) FOCUS_BLOCK_DESCENDANTS else FOCUS_AFTER_DESCENDANTS
    }

    interface SettingsActionListener {
        fun onWifiSelected(value: String)

        fun onWifiBack()

        fun onDetailOpened()

        fun onDetailClosed()

        fun onNetworkRefresh()

        fun onScanRequested()

        fun onConnectRequested()

        fun onWifiToggled(b: Boolean)

        fun prepareBoost(done: (BoostPreparation) -> Unit)

        fun isWifiEnabled(): Boolean

        fun executeBoost(done: (BoostResult) -> Unit)

        fun onSettingsEntryMissing()
    }

    companion object {
        /**
         * All sizes are pixels: 412 for the expanded sidebar, 96 for the collapsed one, and 1020
         * for the container height. On non-TV devices onMeasure replaces that height.
         */
        private const val sidebarExpandedWidth = 412
        private const val sidebarCollapsedWidth = 96
        private const val PANEL_HEIGHT = 1020

        /** 按校正后的时间刷新日夜主题，并通知侧边栏和当前面板 */
        @JvmStatic
        fun refreshScreen(screen: LauncherSettingsScreen) {
            // Night mode is worked out from the corrected clock, not the raw system time. Only the
            // content host's first child is rethemed, and only when it is a SettingsContentPanel.
            ThemeColors.isNightMode = screen.preferences.isNightMode(SystemTimeSyncManager.getCorrectedTimeMillis())
            screen.sidebar.refreshTheme()
            val panel = screen.contentHost.getChildAt(0) as? SettingsContentPanel
            panel?.applyTheme()
        }

        @JvmStatic
        fun showDestination(screen: LauncherSettingsScreen, destination: SettingsDestination) {
            // Replaces the panel without changing the sidebar or container widths, unlike
            // expandToDestination.
            screen.selectedDestination = destination
            screen.clearContent()
            val host = screen.contentHost
            host.removeAllViews()
            val panel = screen.createPanel(destination)
            host.addView(panel, FrameLayout.LayoutParams(-1, -1))
            host.post(FileOpener2(27, panel))
        }

        /** 弹出非系统应用的选择框 */
        @JvmStatic
        fun showAppPicker(screen: LauncherSettingsScreen, itemId: Int) {
            // System apps are excluded from the candidates. BindDigitKeyAction receives the itemId
            // that the picked app is bound to.
            val candidates = screen.apps.filter { !it.isSystem }
            ShortcutAppPickerDialog(
                screen.context,
                candidates,
                screen.iconLoader,
                BindDigitKeyAction(screen, itemId),
                SettingsActions(screen, 3),
                false
            ).show()
        }
    }

    init {
        // Night mode must be set before the sidebar is built, because refreshTheme reads
        // ThemeColors later in init.
        ThemeColors.isNightMode = preferences.isNightMode(SystemTimeSyncManager.getCorrectedTimeMillis())
        //侧边栏容器
        sidebarContainer = FrameLayout(activity).apply {
            clipChildren = false
            clipToPadding = false
        }

        sidebar = SettingsSidebar(
            activity,
            preferences,
            MenuFocusedHandler(this),
            MenuActivatedHandler(this),
            lastActiveDestination
        )

        contentHost = FrameLayout(activity).apply {
            clipChildren = false
            clipToPadding = false
            visibility = GONE
        }
        overlayHost = FrameLayout(activity)
        wifiController = WifiConnectionController(activity.applicationContext)
        apnDestination = lastActiveDestination
        // True only for the screensaver-picker entry landing on SCREENSAVER; any other destination
        // leaves it false.
        screensaverFlag = launchedFromScreensaverPicker && lastActiveDestination == SettingsDestination.SCREENSAVER
        wifiListener = ScreenRefreshLambda(this)
        refreshRunnable = PeriodicTimeCheck(this)
        preferenceListener = SettingsConnectivityListener(this)
        // The listener is added before refreshAsync starts, so a result delivered by that refresh
        // can reach this screen.
        SettingsMenuSync.listeners.add(wifiListener)
        SettingsMenuSync.refreshAsync(preferences, activity)
        sidebar.refreshTheme()

        // Dims whatever lies behind the screen with black at alpha 45 of 255, and being clickable
        // keeps touches from passing through.
        setBackgroundColor(Color.argb(45, 0, 0, 0))
        isClickable = true
        isFocusable = false
        clipChildren = false
        clipToPadding = false

        // 从屏保选择入口进入且侧边栏包含该设置项时，直接以收起的侧边栏打开该设置项
        val isPanelCollapsed = lastActiveDestination != null && launchedFromScreensaverPicker &&
                SettingsSidebar.MenuItems.isPinned(lastActiveDestination) &&
                sidebar.containsDestination(lastActiveDestination)

        // 624 matches the expanded-detail layout (104 + 520); otherwise the container is only as
        // wide as the 412 px sidebar, and the GONE content host takes no space.
        val panelWidth = if (isPanelCollapsed) 624 else sidebarExpandedWidth
        if (isPanelCollapsed) {
            sidebarCollapsed = true
            detailOpen = true
            openDestination = lastActiveDestination
            sidebar.setCollapsed(true, lastActiveDestination)
            sidebarContainer.addView(sidebar, FrameLayout.LayoutParams(sidebarCollapsedWidth, -1))
            // The !! cannot fail, because isPanelCollapsed is true only when lastActiveDestination
            // is non-null.
            contentHost.addView(createPanel(lastActiveDestination!!), FrameLayout.LayoutParams(-1, -1))
            contentHost.visibility = VISIBLE
            // The 104 px margin places the 520 px content host just right of the 96 px collapsed
            // sidebar, with an 8 px gap.
            sidebarContainer.addView(contentHost, FrameLayout.LayoutParams(520, -1).apply {
                leftMargin = 104
            })
        } else {
            sidebarContainer.addView(sidebar, FrameLayout.LayoutParams(sidebarExpandedWidth, -1))
            sidebarContainer.addView(contentHost, FrameLayout.LayoutParams(520, -1).apply {
                leftMargin = 104
            })
        }

        addView(sidebarContainer, FrameLayout.LayoutParams(panelWidth, PANEL_HEIGHT).apply {
            leftMargin = 28
            topMargin = 30
        })
        addView(overlayHost, FrameLayout.LayoutParams(-1, -1))
        // Opening straight into a destination skips the entrance animation. Otherwise the
        // container slides in from -60 px and fades in over 240 ms.
        if (isPanelCollapsed) {
            sidebarContainer.translationX = 0f
            sidebarContainer.alpha = 1f
        } else {
            sidebarContainer.translationX = -60f
            sidebarContainer.alpha = 0f
            sidebarContainer.animate()
                .translationX(0f)
                .alpha(1.0f)
                .setDuration(240L)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
        if (isPanelCollapsed) {
            contentHost.post(SettingsScreenTask(this, 3))
        } else {
            sidebar.scrollToDestination(lastActiveDestination)
        }
    }

    fun openWifiPanelDefault() {
        pendingWifiLoad = false
        if (!detailOpen && !sidebarCollapsed) {
            return
        }
        openWifiPanel(null, defaultToEthernet = true)
    }

    fun applyPendingWifi() {
        // The target is read and cleared before the state check, so it is consumed even when the
        // method returns early.
        val target = pendingWifiTarget
        val ssid = target?.ssid
        pendingWifiTarget = null
        if (!detailOpen && !sidebarCollapsed) {
            return
        }
        openWifiPanel(ssid, false)
    }

    fun createPanel(destination: SettingsDestination): SettingsContentPanel {
        // Branches on the destination's ordinal. For example, ordinal 1 builds a WifiSettingsPanel
        // and records it in wifiPanel, while any unlisted ordinal falls through to AppDirectPanel.
        // Each branch nulls the panel reference it doesn't own.
        val panel1 = destination.ordinal
        val panel = preferences
        val testData = appCallbacks
        return when (panel1) {
            1 -> {
                appDirectPanel = null
                WifiSettingsPanel(
                    context,
                    wifiController,
                    RequestWifiPermissionReference(testData),
                    OpenSystemNetworkSettingsReference(testData),
                    StatusMessageReference(testData),
                    FileAndOverlayAction(1, this),
                    WifiOverlayFactory(this),
                    MultiActionLambda(8, this),
                    SettingsActions(this, 0)
                ).also { wifiPanel = it }
            }

            5 -> {
                wifiPanel = null
                appDirectPanel = null
                BootStartupPanel(
                    context,
                    apps,
                    panel,
                    iconLoader,
                    MessageReference(testData)
                )
            }

            7 -> {
                wifiPanel = null
                appDirectPanel = null
                ScreensaverPanel(
                    context,
                    panel,
                    ScreensaverChangedReference(testData),
                    OpenScreensaverSettingsReference(testData)
                )
            }

            9 -> {
                wifiPanel = null
                appDirectPanel = null
                ToolsPanel(
                    context,
                    panel,
                    NetSpeedChangedHandler(testData),
                    SettingsActions(this, 4),
                    SettingsNavigation(this, 3),
                    RefreshDesktopHandler(testData)
                )
            }

            2 -> {
                wifiPanel = null
                appDirectPanel = null
                NetworkDetectPanel(context)
            }

            3 -> {
                wifiPanel = null
                appDirectPanel = null
                SmartCleanPanel(
                    context,
                    PrepareCleanReference(testData),
                    ConfirmCleanReference(testData),
                    CancelCleanReference(testData),
                    OpenCleanManagerReference(testData)
                )
            }

            12 -> {
                wifiPanel = null
                appDirectPanel = null
                // The cast holds because the view was constructed with a LauncherActivity as its
                // context.
                val container = (context as LauncherActivity).container
                DeviceInfoPanel(
                    context,
                    container.itemRepository.getIdentity(),
                    panel,
                    RefreshDesktopTaskReference(testData)
                )
            }

            8 -> {
                wifiPanel = null
                appDirectPanel = null
                ThemeAppearancePanel(
                    context,
                    panel,
                    CandidateRefFunction(this)
                )
            }

            11 -> {
                wifiPanel = null
                appDirectPanel = null
                RefreshConfigPanel(context, panel, RefreshDesktopReference(testData))
            }

            else -> {
                // Only this branch keeps appDirectPanel set, by assigning the new panel to it.
                wifiPanel = null
                AppDirectPanel(
                    context,
                    apps,
                    panel,
                    iconLoader,
                    FunctionRefAdapter(this),
                    ReceiverFunctionRef(this)
                ).also { appDirectPanel = it }
            }
        }
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        val host = contentHost
        // Keys are intercepted only while focus is inside the content host; sidebar navigation
        // uses the default search.
        if (!host.hasFocus()) {
            return super.focusSearch(focused, direction)
        }
        // 17 is View.FOCUS_LEFT. The order is: a pending SSID target first, then a pending default
        // Wi-Fi load, then collapsing. Returning wifiPanel or the host keeps focus in the content
        // area.
        if (direction == 17) {
            if (pendingWifiTarget != null) {
                applyPendingWifi()
                return wifiPanel ?: host
            }
            if (pendingWifiLoad) {
                openWifiPanelDefault()
                return wifiPanel ?: host
            }
            collapseToSidebar()
            return sidebar.findItemView(apnDestination)
        }
        // 33 and 130 are View.FOCUS_UP and View.FOCUS_DOWN; every other direction uses the default
        // search.
        if (focused == null || direction != 33 && direction != 130) {
            return super.focusSearch(focused, direction)
        }
        // 上下移动焦点时不离开内容面板
        val next = super.focusSearch(focused, direction)
        // Walks the candidate's parents up to the content host. For example, pressing up on the
        // top row when the default search finds a sidebar item returns the current view, so focus
        // stays put.
        if (next != null) {
            var parent = next.parent
            while (parent != null) {
                if (parent === host) {
                    return next
                }
                parent = parent.parent
            }
        }
        return focused
    }

    fun clearContent() {
        val host = overlayHost
        if (host.childCount == 0 && (pendingCallback == null)) {
            return
        }
        // "input_method" is Context.INPUT_METHOD_SERVICE.
        val imm = context.getSystemService("input_method") as? InputMethodManager
        val activeView = host.findFocus()
        // The keyboard is hidden for the focused overlay view's window and again for this view's
        // window.
        val token = activeView?.windowToken ?: windowToken
        imm?.hideSoftInputFromWindow(token, 0)
        imm?.hideSoftInputFromWindow(windowToken, 0)
        host.removeAllViews()
        pendingCallback = null
        // Undoes the FOCUS_BLOCK_DESCENDANTS that an overlay flow may have set on the container.
        sidebarContainer.descendantFocusability = FOCUS_AFTER_DESCENDANTS
        // Focus returns to whichever of the two tracked panels is live; at most one is non-null.
        wifiPanel?.focusCurrentRow()
        appDirectPanel?.focusFirstRow()
    }

    /** 网络设置项展开时重新加载网络面板 */
    fun restoreNetworkPanel() {
        // Acts only when NETWORK is expanded and no Wi-Fi reopen is pending.
        if (pendingWifiTarget != null || pendingWifiLoad || !detailOpen || openDestination != SettingsDestination.NETWORK) {
            return
        }
        contentHost.hasFocus()
        if (!detailOpen) {
            return
        }
        // Re-expansion rebuilds the network panel from scratch through expandToDestination's
        // posted task.
        expandToDestination(SettingsDestination.NETWORK)
    }

    /** 在内容区重新显示 Wi-Fi 面板，并定位到以太网行或指定 SSID 的行 */
    fun openWifiPanel(targetSsid: String?, defaultToEthernet: Boolean) {
        // Blocks sidebar focus while the panel is replaced.
        setDescendantFocus(true)

        val host = contentHost
        host.removeAllViews()
        // Reuses the existing Wi-Fi panel if there is one. Otherwise createPanel builds it and
        // also stores it in wifiPanel.
        val panel = wifiPanel ?: createPanel(SettingsDestination.NETWORK)

        // Slides in from -24 px and fades in over 200 ms.
        host.translationX = -24f
        host.alpha = 0f
        host.addView(panel, FrameLayout.LayoutParams(-1, -1))
        host.animate()
            .translationX(0f)
            .alpha(1f)
            .setDuration(200L)
            .setInterpolator(DecelerateInterpolator())
            .start()

        val current = panel

        // Rows are keyed by the tag "wifi:<ssid>", so the target "Home" focuses the row tagged
        // "wifi:Home". defaultToEthernet takes priority over the SSID, and with neither set the
        // previously focused row is kept.
        if (current is WifiSettingsPanel) {
            when {
                defaultToEthernet -> {
                    current.focusedRowTag = "wifi:ethernet"
                    current.focusCurrentRow()
                }

                targetSsid != null -> {
                    current.focusedRowTag = "wifi:$targetSsid"
                    current.focusCurrentRow()
                }

                else -> current.focusCurrentRow()
            }
        } else {
            focusPanel(panel)
        }
        // SettingsScreenTask(this, 0) is posted to run after the new panel is added.
        host.post(SettingsScreenTask(this, 0))
    }

    /** 把焦点交给面板的默认目标 */
    fun focusPanel(panel: View) {
        when (panel) {
            is WifiDetailPanel -> {
                // Tries the panel's target directly; if there is none, or it refuses focus, a
                // UiActionRunner is posted to retry on a later loop pass.
                val target = panel.ipv4Row
                if (target == null || !target.requestFocus()) panel.post(UiActionRunner(26, panel))
            }

            is EthernetDetailPanel -> {
                val target: View? = panel.ipv4Row
                if (target == null || !target.requestFocus()) panel.post(UiActionRunner(21, panel))
            }

            is WifiSettingsPanel -> panel.focusCurrentRow()
            is BootStartupPanel -> {
                panel.scrollPending = true
                panel.scrollToCurrentApp()
            }

            is AppDirectPanel -> panel.focusFirstRow()
            is ScreensaverPanel -> {
                val shouldScroll = screensaverFlag
                screensaverFlag = false
                val wLambda = ScrollToSelectedLambda(shouldScroll, panel)
                // Invoked immediately once the panel has been laid out; otherwise it is deferred
                // until after layout.
                if (panel.isLaidOut) {
                    wLambda.invoke()
                } else {
                    panel.post(UiActionRunner(24, wLambda))
                }
            }

            is NetSpeedPanel -> panel.post(FileOpener2(28, panel))
            is DeviceInfoPanel -> panel.post(DeviceInfoTask(panel, 2))
            is NetworkDetectPanel -> panel.post(UiActionRunner(22, panel))
            is ToolsPanel -> panel.post(PanelFocusRunnable(panel, 1))
            is SmartCleanPanel -> panel.post(UiActionRunner(25, panel))
            is ThemeAppearancePanel -> panel.post(PanelFocusRunnable(panel, 0))
            is RefreshConfigPanel -> panel.post(UiActionRunner(23, panel))
            else -> panel.requestFocus()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        SystemTimeSyncManager.listeners.add(preferenceListener)
        // Removing pending copies first means attaching never leaves two scheduled runs. The
        // runnable executes immediately only when a window token exists.
        refreshRunnable.also {
            removeCallbacks(it)
            if (windowToken != null) it.run()
        }
    }

    override fun onDetachedFromWindow() {
        SystemTimeSyncManager.listeners.remove(preferenceListener)
        removeCallbacks(refreshRunnable)
        // All three listener registrations are undone, so the shared listener lists no longer
        // reference this screen.
        SettingsMenuSync.listeners.remove(wifiListener)
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // On non-TV devices the container takes the measured height minus 60, with a floor of 1.
        // For example, 1080 becomes 1020, which matches PANEL_HEIGHT.
        if (!AppUtils.isTvDevice(context)) {
            val height = (MeasureSpec.getSize(heightMeasureSpec) - 60).coerceAtLeast(1)
            sidebarContainer.layoutParams?.apply { this.height = height }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
