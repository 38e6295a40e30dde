/*
 * The home screen that LauncherActivity shows. render builds, for the theme that ThemePresets
 * resolves from the desktop state (or the dynamic canvas skin), the top bar with clock and weather
 * chip, the theme's recommendation layout through a HomeRecommendationBinder and the bottom row of
 * shortcut slots, then hands D-pad keys to the FocusNavigator and restores focus to the remembered
 * key. Everything the user picks goes back to the activity through HomeActions and Listener.
 */
package com.sydavex.launcher.ui.home

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.desktop.DesktopState
import app.home.recommend.HomeSkinPlanner
import app.home.recommend.RecommendationLayout
import app.iconloader.IconLoader
import app.launcher.DesktopConfigStore
import app.launcher.focus.FocusNavigator
import app.launcher.theme.LauncherThemeSpec
import app.launcher.theme.ThemePresets
import clock.ClockSource
import com.sydavex.launcher.R
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.HomeShortcut
import com.sydavex.launcher.domain.LauncherSlotIds
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.domain.TopTool
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import prefs.LauncherPreferences

/**
 * Most updates replace state and call render. render throws away the views, binder, layout and top
 * bar and builds them again from the current state.
 */
class HomeScreen(
    val activity: LauncherActivity,
    var state: LauncherState,
    val settings: DesktopConfigStore,
    val iconLoader: IconLoader,
    val imageCache: Any?,
    val actions: HomeActions,
) : FrameLayout(activity) {

    /** What the home screen asks of the activity. */
    interface HomeActions {
        fun onToolSelected(tool: TopTool)
        fun onTextSubmitted(text: String)
        /** The key becomes the one focus returns to. */
        fun onItemSelected(key: String)
        fun onRestoreFocus(key: String)
        /** Replace the app of a shortcut slot (opens the shortcut app picker). */
        fun onShortcutSelected(index: Int)
    }

    /** The slot-level callbacks of the same activity object. */
    interface Listener : HomeActions {
        fun onSlotMenuRequested(slot: Int, item: AppItem?, anchor: View)
        /** Opens the app, or offers its download when it is not installed. */
        fun onAppNotInstalled(app: AppItem)
        fun onFocusChanged(key: String)
        fun onHomeSlotFocus(slot: Int, userInitiated: Boolean, animate: Boolean, key: String?)
        fun onSlotVisible(slot: Int)
        fun restoreFocusAfterDownload(slot: Int)
    }

    val listener: Listener? get() = actions as? Listener
    /**
     * This is a plain cast, not a safe cast: it throws when actions does not implement Listener.
     * The shortcut row's click, long-click and menu handlers use it.
     */
    val launcherActions: Listener get() = actions as Listener
    val callbacks: Listener get() = launcherActions

    /**
     * One navigator serves the whole life of the screen. render resets it rather than replacing
     * it, so anything holding focusEngine stays valid.
     */
    val focusEngine = FocusNavigator(this, settings)

    /** The design-size layer that holds the theme's tiles, under the top bar. */
    val contentContainer = FrameLayout(activity).apply { clipChildren = false; clipToPadding = false }

    /**
     * Replaced on every render. The outgoing binder is flagged destroyed first.
     */
    var recommendationBinder = newBinder(state.desktopState)
        private set
    val slotSource: HomeRecommendationBinder get() = recommendationBinder

    var theme: LauncherThemeSpec = resolveTheme(state.desktopState)
        private set
    /**
     * Either the theme's own layout or, for a dynamic canvas with widgets, a HomeSkinPlanner. It
     * is chosen again on each render.
     */
    private var layout: RecommendationLayout = theme.recommendLayout
    private var topBar: HomeTopBar.Controller? = null
    /**
     * False until the first render completes. Until then restoreFocus does nothing and isSettled,
     * isFocusIdle and needsFocusRestore return false.
     */
    private var rendered = false
    /**
     * While set, dispatchKeyEvent consumes every key and descendants cannot take focus.
     */
    private var frozen = false
    private var focusChanging = false
    var pendingTask: Runnable? = null

    init {
        clipChildren = false
        clipToPadding = false
        isFocusable = false
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        addView(contentContainer, LayoutParams(DESIGN_WIDTH, DESIGN_HEIGHT))
        focusEngine.onEdgeHit = { view, direction -> ShakeOnKeyLambda(view, direction) }
        // render runs inside the constructor, so every field it reads must be declared above this
        // block. Kotlin runs property initialisers and init blocks in source order.
        render(state.focusedKey, "create")
    }

    private fun newBinder(desktopState: DesktopState) = HomeRecommendationBinder(
        this, activity, contentContainer, desktopState, settings, state.apps, iconLoader, focusEngine
    )

    private fun resolveTheme(desktopState: DesktopState): LauncherThemeSpec =
        ThemePresets.resolveTheme(desktopState.activeTemplateId, desktopState.layoutType, desktopState.layoutParamsJson)

    /**
     * A dynamic canvas with an empty widget list still uses the theme's layout.
     */
    private fun resolveLayout(desktopState: DesktopState): RecommendationLayout =
        if (desktopState.isDynamicCanvas && desktopState.widgets.isNotEmpty()) HomeSkinPlanner(desktopState.skinConfigJson, desktopState.widgets, desktopState.slots)
        else theme.recommendLayout

    // ---- rendering ----

    /** Rebuilds the whole home for the current state and focuses key (or the remembered one). */
    fun render(key: String?, reason: String) {
        val desktopState = state.desktopState
        // The old binder is marked destroyed before its views are removed. The new binder is made
        // only after the theme and layout are resolved.
        recommendationBinder.destroyed = true
        // The keys of views that the last render dropped lead nowhere, and its pending focus retries stop.
        focusEngine.reset()
        // Both the content layer and this frame are emptied. The content layer is then re-added at
        // design size, so it is the first child again before the top bar is built.
        contentContainer.removeAllViews()
        removeAllViews()
        addView(contentContainer, LayoutParams(DESIGN_WIDTH, DESIGN_HEIGHT))
        // The theme must be resolved before the layout, because resolveLayout falls back to
        // theme.recommendLayout.
        theme = resolveTheme(desktopState)
        layout = resolveLayout(desktopState)
        recommendationBinder = newBinder(desktopState)
        // Only a key starting with home_top_ is passed to the top bar; any other key becomes null.
        topBar = HomeTopBar.build(
            this, desktopState, LauncherPreferences(settings), ClockSource.SYSTEM,
            HomeRegisterReference(this), ToolOpenReference(actions),
            theme.hideTopClockAndWeather || theme.showClock, key?.takeIf { it.startsWith("home_top_") },
        )
        // Tiles are built before their focus links. The shortcut row comes after both, so its
        // links are applied after the layout's own.
        layout.build(recommendationBinder)
        layout.bindFocus(recommendationBinder)
        buildShortcutRow(desktopState)
        // Set before restoreFocus, which returns at once while rendered is false.
        rendered = true
        restoreFocus(key, reason)
    }

    /** The bottom row: the theme's shortcut slots and the all-apps tile. */
    private fun buildShortcutRow(desktopState: DesktopState) {
        val count = if (desktopState.isDynamicCanvas) ThemePresets.getShortcutBarCount(desktopState, null) else theme.shortcutCount
        if (count <= 0) return
        val shortcuts = state.shortcuts.take(count)
        // This return also guards keys.first() and keys.last() below, which would throw on an
        // empty row.
        if (shortcuts.isEmpty()) return
        // Each tile gets an equal share of 1728 px starting at x = 96, less a 24 px gap. With 6
        // shortcuts, step is 288 and tiles are 264 wide at x = 96, 384, … 1536, so the row ends at
        // 1800.
        val step = 1728 / count
        val top = 780
        shortcuts.forEachIndexed { index, shortcut ->
            val key = if (shortcut.opensAllApps) "home_all_apps" else "home_slot_$index"
            val frame = FocusOutlineFrame(activity).apply {
                isFocusable = true
                isClickable = true
                cornerRadiusPx = 24f
                background = GradientDrawable().apply { setColor(0x33FFFFFF); cornerRadius = 24f }
            }
            // The first candidate package that appears in state.apps wins, in candidate order. The
            // result is null when none appears.
            val app = shortcut.packageCandidates.firstNotNullOfOrNull { pkg -> state.apps.firstOrNull { it.packageName == pkg } }
            bindShortcutTile(frame, index, shortcut, app)
            frame.setOnClickListener {
                // All-apps tiles open the app list. Tiles whose app was found in state.apps go to
                // onAppNotInstalled. The rest go to ShortcutTapLambda with a placeholder AppItem.
                when {
                    shortcut.opensAllApps -> openAllApps(index, key)
                    app != null -> launcherActions.onAppNotInstalled(app)
                    else -> ShortcutTapLambda(shortcut.editable, desktopState.slots["shortcut_$index"], settings.getShortcutMode(index, desktopState.activeTemplateId), this, index, placeholderApp(shortcut), frame)()
                }
            }
            // Returning true consumes the long press even on the all-apps tile, where no menu
            // opens.
            frame.setOnLongClickListener { if (!shortcut.opensAllApps) launcherActions.onSlotMenuRequested(index, app, frame); true }
            // Only the MENU key-up opens the menu. Its key-down and every other key are left
            // unconsumed.
            frame.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_MENU && event.action == KeyEvent.ACTION_UP && !shortcut.opensAllApps) {
                    launcherActions.onSlotMenuRequested(index, app, frame); true
                } else false
            }
            contentContainer.addView(frame, LayoutParams(step - 24, 150).apply { leftMargin = 96 + index * step; topMargin = top })
            focusEngine.register(key, "SHORTCUTS", frame, null, RememberKeyLambda(this, key))
            // Each tile is linked leftward to its neighbour, whose key is worked out the same way
            // as key above.
            if (index > 0) recommendationBinder.remapSlot(View.FOCUS_LEFT, key, if (shortcuts[index - 1].opensAllApps) "home_all_apps" else "home_slot_${index - 1}")
        }
        val keys = shortcuts.mapIndexed { i, s -> if (s.opensAllApps) "home_all_apps" else "home_slot_$i" }
        keys.zipWithNext { left, right -> recommendationBinder.remapSlot(View.FOCUS_RIGHT, left, right) }
        // After the neighbour links, bindSlotView is called for the row's outer edges: left of the
        // first tile, right of the last tile, and down from every tile.
        recommendationBinder.bindSlotView(keys.first(), View.FOCUS_LEFT, true)
        recommendationBinder.bindSlotView(keys.last(), View.FOCUS_RIGHT, true)
        for (k in keys) recommendationBinder.bindSlotView(k, View.FOCUS_DOWN, true)
    }

    /**
     * A shortcut with no candidate packages gets an empty package name.
     */
    private fun placeholderApp(shortcut: HomeShortcut) =
        AppItem(shortcut.key, shortcut.packageCandidates.firstOrNull() ?: "", "", shortcut.label, shortcut.remoteVersionCode)

    private fun bindShortcutTile(frame: FocusOutlineFrame, index: Int, shortcut: HomeShortcut, app: AppItem?) {
        // Emptying the frame first lets the tile be rebound without stacking views.
        frame.removeAllViews()
        val icon = RoundedImageView(activity).apply { setCornerRadiusPx(20f); scaleType = ImageView.ScaleType.FIT_CENTER }
        when {
            // An icon that peekIcon returns is set at once. Otherwise loadIconAsync is called, and
            // only a non-null bitmap is set.
            app != null -> iconLoader.peekIcon(app)?.let { icon.setImageBitmap(it) }
                ?: iconLoader.loadIconAsync(app, false) { bmp -> if (bmp != null) icon.setImageBitmap(bmp) }
            // Image sources are tried in order: app icon, local file decoded at 96 × 96, fallback
            // drawable, then the placeholder. A file that fails to decode leaves the icon empty.
            shortcut.localImagePath.isNotBlank() -> recommendationBinder.decodeBitmapFile(shortcut.localImagePath, 96, 96)?.let { icon.setImageBitmap(it) }
            shortcut.fallbackDrawable != 0 -> icon.setImageResource(shortcut.fallbackDrawable)
            else -> icon.setImageResource(R.drawable.app_icon_placeholder)
        }
        frame.addView(icon, LayoutParams(88, 88, Gravity.CENTER_HORIZONTAL).apply { topMargin = 12 })
        // A non-blank user title for this slot and template comes first, then the app's title,
        // then the shortcut's label.
        val title = settings.getShortcutTitle(index, state.desktopState.activeTemplateId)?.takeIf { it.isNotBlank() }
            ?: app?.title ?: shortcut.label
        frame.addView(TextView(activity).apply {
            text = title
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
            gravity = Gravity.CENTER
            setSingleLine(true)
        }, LayoutParams(LayoutParams.MATCH_PARENT, 40, Gravity.BOTTOM).apply { bottomMargin = 6 })
        // The title is also used as the accessibility description.
        frame.contentDescription = title
    }

    fun openAllApps(slot: Int, key: String) {
        launcherActions.onHomeSlotFocus(slot, false, SubScreenModes.shouldOpenStandalone(state.desktopState.subScreenMode), key)
    }

    // ---- state updates ----

    fun bindDesktopState(desktopState: DesktopState) {
        // Updates the data only and does not re-render. applyDecor and applyWidgets follow it with
        // a render when needed.
        state = state.copy(desktopState = desktopState)
        recommendationBinder.desktopState = desktopState
    }

    fun bindApps(apps: List<AppItem>, newState: LauncherState) {
        state = newState
        recommendationBinder.apps = apps
        // The key that currently holds focus is carried across the rebuild.
        render(findFocusedKey(), "apps-changed")
    }

    fun bindSlot(slot: Int, shortcut: HomeShortcut?, newState: LauncherState) {
        state = newState
        render(findFocusedKey(), "slot-$slot")
    }

    fun refreshPackage(packageName: String, reason: String) {
        // A package that no shortcut lists and no slot holds causes no render.
        if (state.shortcuts.any { packageName in it.packageCandidates } || state.desktopState.slots.values.any { it.packageName == packageName }) {
            render(findFocusedKey(), reason)
        }
    }

    fun refresh() = render(findFocusedKey(), "refresh")

    /** True when a new desktop state changes what the theme draws. */
    fun needsDecorRefresh(desktopState: DesktopState): Boolean =
        resolveTheme(desktopState).themeId != theme.themeId || desktopState.brandConfig != state.desktopState.brandConfig ||
            desktopState.topbarConfig != state.desktopState.topbarConfig || desktopState.bgConfig != state.desktopState.bgConfig

    fun applyDecor(desktopState: DesktopState) {
        // The state is bound first so that render reads the new desktop state.
        bindDesktopState(desktopState)
        render(findFocusedKey(), "decor")
    }

    fun applyWidgets(desktopState: DesktopState, animate: Boolean) {
        bindDesktopState(desktopState)
        // Outside dynamic-canvas mode, the new state is only bound, not drawn.
        if (desktopState.isDynamicCanvas) render(findFocusedKey(), "widgets")
    }

    // ---- focus ----

    fun register(key: String, zone: String, view: View) {
        // Uses the same registration as the shortcut tiles: a null fourth argument and a
        // RememberKeyLambda for the key.
        focusEngine.register(key, zone, view, null, RememberKeyLambda(this, key))
    }

    /** Maps a key saved under another theme onto this layout's keys. */
    fun resolveFocusKey(key: String?): String {
        // A missing key falls back to the layout's recommended key, or to the theme's hero slot
        // when the layout has none.
        if (key.isNullOrBlank()) return layout.getRecommendKey() ?: theme.heroSlotId
        // Top-bar and shortcut-row keys are the same under every theme, so they pass through
        // unchanged. Other keys are mapped by the layout, and kept as they are when it has no
        // mapping.
        if (key.startsWith("home_top_") || key.startsWith("home_slot_") || key == "home_all_apps") return key
        return layout.resolveStoredKey(key) ?: key
    }

    fun focusKey(key: String): Boolean = focusEngine.requestFocus("focus-key", resolveFocusKey(key))

    fun highlightKey(key: String?, reason: String) {
        restoreFocus(key, reason)
    }

    fun restoreFocus(key: String?, reason: String) {
        if (!rendered) return
        // An explicit key wins over the remembered one, and both go through the key mapping.
        val target = resolveFocusKey(key ?: state.focusedKey)
        // A target with no registered node is passed as null. If that request does not land, the
        // first reachable node is tried; if none is reachable, that request also gets null.
        val landed = focusEngine.requestFocus(reason, target.takeIf { focusEngine.hasNodeFor(it) })
        if (!landed) focusEngine.requestFocus(reason, focusEngine.reachableNodes().firstOrNull()?.key)
    }

    /**
     * Matrix slots take their key from the activity's controller. Other slots map like the
     * shortcut row: slot 2 gives home_all_apps when that shortcut opens all apps, and home_slot_2
     * otherwise.
     */
    private fun slotKey(slot: Int): String = when {
        slot in LauncherSlotIds.LINGDONG_MATRIX_SLOTS -> activity.controller.slotKeyAt(slot)
        state.shortcuts.getOrNull(slot)?.opensAllApps == true -> "home_all_apps"
        else -> "home_slot_$slot"
    }

    fun canFocusSlot(slot: Int): Boolean = focusEngine.hasNodeFor(slotKey(slot))

    fun focusSlot(slot: Int) {
        focusEngine.requestFocus("focus-slot", slotKey(slot))
    }

    /**
     * A node counts as focused when its view or any of its descendants holds focus.
     */
    private fun isNodeFocused(key: String): Boolean =
        focusEngine.findNode(key)?.view?.let { it.isFocused || it.hasFocus() } == true

    fun isSlotFocused(slot: Int): Boolean = isNodeFocused(slotKey(slot))

    /**
     * Only shortcut-row indices are checked.
     */
    fun hasFocusedSlot(): Boolean = state.shortcuts.indices.any { isSlotFocused(it) }

    /** No change is under way and nothing on the home holds focus: a restore may take over. */
    fun isFocusIdle(): Boolean = rendered && !isBusy() && !hasValidFocus()

    /**
     * When nothing is focused, or focus lies outside every registered node, the remembered
     * state.focusedKey is returned.
     */
    private fun findFocusedKey(): String? {
        val focused = findFocus() ?: return state.focusedKey
        return focusEngine.reachableNodes().firstOrNull { it.view === focused || it.view.hasFocus() }?.key ?: state.focusedKey
    }

    /**
     * False when nothing is focused or when focus lies outside the registered nodes.
     */
    fun hasValidFocus(): Boolean {
        val focused = findFocus() ?: return false
        return focusEngine.reachableNodes().any { it.view === focused || it.view.hasFocus() }
    }

    fun needsFocusRestore(): Boolean = rendered && !hasValidFocus()

    fun isFocusLost(): Boolean = findFocus() == null

    /**
     * Marks a focus change as under way. isBusy stays true until updateFocusState(true) is called.
     */
    fun prepareFocusChange() {
        focusChanging = true
    }

    fun updateFocusState(settled: Boolean) {
        focusChanging = !settled
    }

    fun isBusy(): Boolean = frozen || focusChanging

    fun isSettled(): Boolean = rendered && !frozen && hasValidFocus()

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While frozen, every key, down or up, is consumed.
        if (frozen) return true
        // Only key-downs are offered to the navigator, and the event stops here when it handles
        // one. Key-ups always go on to normal dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val focused = findFocus()
            if (focused != null && focusEngine.onDirectionKey(focused, event)) return true
        }
        return super.dispatchKeyEvent(event)
    }

    // ---- lifecycle ----

    fun freezeForTransition() {
        frozen = true
        // Blocking descendants keeps any child from taking focus during the transition.
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    /**
     * Lifts the freeze but does not restore focus.
     */
    fun prepareSlideIn() {
        frozen = false
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    fun resetForReturn() {
        prepareSlideIn()
        // Also clears a focus change left open by prepareFocusChange.
        focusChanging = false
    }

    fun onScreensaverDismissed() {
        resetForReturn()
        restoreFocus(null, "screensaver-dismissed")
    }

    fun pause() {
        // Pending focus callbacks are cleared, and the binder's dialog is dismissed if one is
        // open.
        focusEngine.clearPendingCallbacks()
        recommendationBinder.dialog?.dismiss()
    }

    fun release() {
        pause()
        topBar?.clearFocus?.invoke(false)
    }

    /**
     * Releases first, flags the binder destroyed, empties the frame, and finally removes this view
     * from its parent if it has one.
     */
    fun dispose() {
        release()
        recommendationBinder.destroyed = true
        removeAllViews()
        (parent as? ViewGroup)?.removeView(this)
    }

    companion object {
        /**
         * The content layer is laid out in this fixed 1920 × 1080 space, and the shortcut row's
         * pixel positions are given in it.
         */
        const val DESIGN_WIDTH = 1920
        const val DESIGN_HEIGHT = 1080

        /** Ms the home waits after a layout refresh before it shows again. */
        const val revealDelay = 120L

        /** Top-bar keys keep the focus state as it is: moving along the bar is not a settle. */
        fun keepsFocusState(key: String): Boolean = key.startsWith("home_top_")

        /** Puts focus back on the given view, or on the remembered key when it is gone. */
        fun restoreFocus(screen: HomeScreen, view: View?) {
            // The view must still be attached and must accept the focus request. Otherwise focus
            // goes to the remembered key.
            if (view != null && view.isAttachedToWindow && view.requestFocus()) return
            screen.restoreFocus(null, "restore-view")
        }

        /** Shows a settings change on the current home without a full state change. */
        fun applySettingsPreview(desktopState: DesktopState, screen: HomeScreen) {
            // Only theme, brand, top-bar or background changes trigger a full render. Any other
            // change just binds the state.
            if (screen.needsDecorRefresh(desktopState)) screen.applyDecor(desktopState) else screen.bindDesktopState(desktopState)
        }
    }
}
