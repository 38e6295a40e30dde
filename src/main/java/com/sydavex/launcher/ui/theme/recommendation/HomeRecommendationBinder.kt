/*
 * The host that every recommendation layout builds on. It places focus tiles at design
 * coordinates on the home root, fills them from the desktop slots (image, title, app), links their
 * D-pad neighbours through the home FocusNavigator, remembers the last key of each focus zone, and
 * turns tile clicks into app launches, downloads, the all-apps sub-screen or the slot menu of the
 * HomeScreen that owns it. app.home.recommend also names it RecommendationLayoutHost.
 */
package com.sydavex.launcher.ui.theme.recommendation

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.boost.overlay.FocusAnimator
import app.boost.overlay.ShortcutViewBinding
import app.boost.overlay.TileElement
import app.desktop.CarouselSlideItem
import app.desktop.DesktopSlotItem
import app.desktop.DesktopState
import app.home.recommend.HomeSlotResolver
import app.home.recommend.RecommendSlotRegistry
import app.home.recommend.SlotChoiceDialog
import app.iconloader.IconLoader
import app.install.SlotAppBinding
import app.install.SlotBinder
import app.launcher.DesktopConfigStore
import app.launcher.focus.FocusNavigator
import app.network.UrlResolver
import app.remoteimage.RemoteImageLoader
import clock.ClockSource
import com.sydavex.launcher.R
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.platform.download.SlotAppOpenState
import com.sydavex.launcher.ui.common.RoundedImageView
import kotlin.jvm.internal.Ref
import com.sydavex.launcher.ui.common.AppStatusBadgeView
import com.sydavex.launcher.ui.common.AppDownloadProgressOverlay
import app.ui.misc.BadgeBinder
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.home.KeyHandledLambda
import com.sydavex.launcher.ui.home.RestoreReturnFocusReference
import platform.time.SystemTimeSyncManager
import weather.WeatherSnapshot
import weather.WeatherStore
import java.io.File

class HomeRecommendationBinder(
    val screen: HomeScreen,
    val activity: LauncherActivity,
    val desktopRoot: FrameLayout,
    var desktopState: DesktopState,
    val preferences: DesktopConfigStore,
    var apps: List<AppItem>,
    val iconLoader: IconLoader,
    val focusNav: FocusNavigator,
) {
    /** Tiles in build order, for the address bar that HomeScreen walks on refresh. */
    val addressBar = ArrayList<TileElement>()
    val pendingRefreshes = ArrayList<ShortcutViewBinding>()
    var destroyed = false
    internal var dialog: Dialog? = null
    var currentBackgroundKey = ""
    /** The time the cards show: the device clock corrected by the server time sync. */
    val clock = ClockSource { SystemTimeSyncManager.getCorrectedTimeMillis() }
    var backgroundView: ImageView? = null
    val config: DesktopState get() = desktopState

    /** Last key focused in each zone; getZoneText answers from it. */
    private val zoneKeys = HashMap<String, String>()

    /** Opens the app picker for a shortcut slot. */
    val onItemSelected: (Int) -> Unit = { slot -> screen.actions.onShortcutSelected(slot) }

    /** Launches an app, or offers its download when it is not installed. */
    val onAppLaunch: (AppItem) -> Unit = { app -> screen.listener?.onAppNotInstalled(app) }

    /** Opens the slot menu (replace app / restore default) for a shortcut slot. */
    val onSearchText: (Int, AppItem?, View) -> Unit = { slot, app, anchor -> screen.listener?.onSlotMenuRequested(slot, app, anchor) }

    // ---- focus links ----

    fun remapSlot(direction: Int, fromKey: String, toKey: String?) {
        focusNav.bindKeyTarget(fromKey, direction) { toKey }
    }

    fun remapSlotLazy(fromKey: String, direction: Int, target: () -> String?) {
        focusNav.bindKeyTarget(fromKey, direction, target)
    }

    /** An edge the key cannot leave in this direction: the tile shakes instead. */
    fun bindSlotView(key: String, mode: Int, skipContainerLookup: Boolean = false) {
        focusNav.bindKeyAction(key, mode) { view ->
            if (skipContainerLookup || hasFocusNode(key)) FocusAnimator.shiftFocus(view, mode)
        }
    }

    fun linkRowEnds(lastKey: String, firstKey: String, upKey: String?, downKey: String?) {
        remapSlot(View.FOCUS_RIGHT, lastKey, firstKey)
        remapSlot(View.FOCUS_LEFT, firstKey, lastKey)
        if (upKey != null) { remapSlot(View.FOCUS_UP, firstKey, upKey); remapSlot(View.FOCUS_UP, lastKey, upKey) }
        if (downKey != null) { remapSlot(View.FOCUS_DOWN, firstKey, downKey); remapSlot(View.FOCUS_DOWN, lastKey, downKey) }
    }

    private fun topRowKeys() = (0 until 8).map { "home_top_$it" } + "home_top_weather"

    /**
     * Moving down from the top bar lands on the first of the given keys that has a tile, checked
     * when the key is pressed.
     */
    fun addTopRowDefaults(
        bottomFallback: String? = null,
        secondaryKey: String? = null,
        bottomLeftKey: String? = null,
        bottomRightKey: String? = null,
    ) {
        val candidates = listOf(bottomFallback, secondaryKey, bottomLeftKey, bottomRightKey)
        for (top in topRowKeys()) {
            remapSlotLazy(top, View.FOCUS_DOWN) { candidates.firstOrNull { it != null && hasFocusNode(it) } }
        }
    }

    /** Top bar down to the first present key; the dock's two ends and the last tool are edges. */
    fun populateTopRow(topKey: String?, nextKey: String?, dockStart: String?, dockEnd: String?, shelfKey: String?) {
        addTopRowDefaults(topKey, nextKey, dockStart, dockEnd)
        if (dockStart != null) bindSlotView(dockStart, View.FOCUS_LEFT, true)
        if (dockEnd != null) bindSlotView(dockEnd, View.FOCUS_RIGHT, true)
        if (shelfKey != null) bindSlotView(shelfKey, View.FOCUS_RIGHT, true)
    }

    fun hasFocusNode(key: String): Boolean = focusNav.hasNodeFor(key)

    fun resolveAllAppsKey(): String =
        HomeSlotResolver.findActiveSlot { hasFocusNode(it) } ?: "home_all_apps"

    /** The last key focused in the zone, or the default when none was. */
    fun getZoneText(zone: String, defaultKey: String): String = zoneKeys[zone] ?: defaultKey

    fun rememberFocusedKey(key: String) {
        screen.actions.onItemSelected(key)
    }

    fun requestKeyFocus(key: String) {
        rememberFocusedKey(key)
        focusNav.requestFocus("tile-click", key)
    }

    fun registerFocus(key: String, zone: String, frame: View, onFocused: () -> Unit) {
        focusNav.register(key, zone, frame, null) {
            zoneKeys[zone] = key
            KeyHandledLambda(screen)(key)
            onFocused()
        }
    }

    fun attachFocusRing(frame: FocusOutlineFrame, onFocused: () -> Unit) {
        val previous = frame.onFocusVisual
        frame.onFocusVisual = { focused ->
            previous?.invoke(focused)
            if (focused) onFocused()
        }
    }

    fun onSlotFocused(key: String, slot: Int, app: AppItem?, frame: FocusOutlineFrame) {
        rememberFocusedKey(key)
        frame.contentDescription = app?.title ?: frame.contentDescription
    }

    /** MENU on the frame runs the action. */
    fun addMenuFrame(frame: View, onMenu: () -> Unit) {
        frame.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_MENU && event.action == KeyEvent.ACTION_UP) { onMenu(); true } else false
        }
    }

    // ---- slots and apps ----

    fun findSlotByKey(key: String): DesktopSlotItem? = desktopState.slots[key]

    /** The key's own slot, or the best stored slot among the keys that stand for its position. */
    fun resolveSlot(key: String): DesktopSlotItem? = RecommendSlotRegistry.resolveSlot(key) { desktopState.slots[it] }

    /** The desktop slot of shortcut slot index. */
    fun resolveSlotItem(slot: Int): DesktopSlotItem? = findSlotByKey("shortcut_$slot")

    fun findAppItem(packageName: String): AppItem? = apps.firstOrNull { it.packageName == packageName }

    fun resolveAppForSlot(slot: Int): AppItem? {
        val page = desktopState.activeTemplateId
        val custom = preferences.getShortcutPackage(slot, page)
        if (!custom.isNullOrBlank()) return findAppItem(custom)
        val entry = findSlotByKey("shortcut_$slot") ?: return null
        return findAppItem(entry.packageName.ifBlank { entry.targetApp })
    }

    fun buildSlotTitle(slot: Int, app: AppItem?, entry: DesktopSlotItem?): String {
        val custom = preferences.getShortcutTitle(slot, desktopState.activeTemplateId)
        return when {
            !custom.isNullOrBlank() -> custom
            entry != null && entry.title.isNotBlank() -> entry.title
            app != null -> app.title
            else -> ""
        }
    }

    fun gridSlotKeys(): List<String> {
        val keys = desktopState.slots.keys.filter { it.startsWith("home_grid_") }
            .sortedBy { it.removePrefix("home_grid_").toIntOrNull() ?: Int.MAX_VALUE }
        return keys.ifEmpty { (0 until 4).map { "home_grid_$it" } }
    }

    fun isSmallScreen(): Boolean = desktopRoot.resources.displayMetrics.widthPixels < 1280

    fun shouldScaleTiles(): Boolean = isSmallScreen()

    fun heroPillVisible(): Boolean = findSlotByKey("home_hero")?.showInfo ?: true

    fun isWallpaperShowing(): Boolean = backgroundView == null || backgroundView?.drawable == null

    fun loadWeatherInfo(): WeatherSnapshot = desktopState.weather ?: WeatherStore(preferences).loadWeather()

    fun decodeBitmapFile(path: String, width: Int, height: Int): Bitmap? {
        if (path.isBlank() || !File(path).canRead()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    fun setBackgroundBitmap(bitmap: Bitmap, key: String) {
        val view = backgroundView ?: ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            desktopRoot.addView(this, 0, FrameLayout.LayoutParams(MATCH, MATCH))
            backgroundView = this
        }
        view.setImageBitmap(bitmap)
        currentBackgroundKey = key
    }

    fun showToast(text: String) = screen.actions.onTextSubmitted(text)

    // ---- launching ----

    fun isDownloadSlot(slot: Int): Boolean {
        val entry = findSlotByKey("shortcut_$slot") ?: return false
        val pkg = entry.packageName.ifBlank { entry.targetApp }
        return pkg.isNotBlank() && entry.downloadUrl.isNotBlank() && findAppItem(pkg) == null
    }

    fun isSlotEmpty(slot: Int, app: AppItem?): Boolean =
        app == null && preferences.getShortcutMode(slot, desktopState.activeTemplateId) != "custom"

    fun isTileBlank(slot: Int): Boolean = preferences.getShortcutMode(slot, desktopState.activeTemplateId) == "empty"

    fun launchAppSlot(slot: Int, app: AppItem?, frame: View) {
        if (app == null) onItemSelected(slot) else onAppLaunch(app)
    }

    fun showAppSlotMenu(slot: Int, app: AppItem?, frame: View) = onSearchText(slot, app, frame)

    fun openInstalledApp(packageName: String): Boolean {
        findAppItem(packageName)?.let { onAppLaunch(it); return true }
        val intent = activity.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        return runCatching { activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
    }

    fun openSubScreen(slotItem: DesktopSlotItem?, key: String) {
        rememberFocusedKey(key)
        screen.openAllApps(6, key)
    }

    /** Launches what a tile stands for: the all-apps screen, an installed app, or its download. */
    fun launchKey(key: String, slotItem: DesktopSlotItem?, slide: CarouselSlideItem?, packageName: String, title: String) {
        rememberFocusedKey(key)
        if (slide == null && (slotItem?.jumpType == "all_apps" || slotItem?.allAppsAction?.isNotBlank() == true)) {
            openSubScreen(slotItem, key)
            return
        }
        val pkg = packageName.ifBlank {
            slide?.packageName?.ifBlank { slide.targetApp } ?: slotItem?.packageName?.ifBlank { slotItem.targetApp } ?: ""
        }
        if (pkg.isBlank()) {
            if (slotItem == null || slotItem.isLockedOrCmsLocked) return
            screen.actions.onItemSelected(key)
            return
        }
        if (openInstalledApp(pkg)) return
        val url = slide?.downloadUrl?.ifBlank { null } ?: slotItem?.downloadUrl ?: ""
        val versionCode = slide?.versionCode ?: slotItem?.versionCode ?: 0L
        if (url.isNotBlank()) startDownload(versionCode, pkg, title.ifBlank { pkg }, url, key)
        else showToast(activity.getString(R.string.list_app_not_found))
    }

    /**
     * A click on a slot app that is not ready to open: waits for, or starts, its download and
     * install (true). false means the app is ready and the caller launches it.
     */
    fun startAppDownload(
        packageName: String, appName: String, downloadUrl: String, versionCode: Long, pageTag: String,
        state: SlotAppOpenState?, remoteVersionName: String,
    ): Boolean {
        val surface = AppDownloadSurface.RECOMMENDATION
        val binding = SlotAppBinding(
            state ?: SlotBinder.resolveOpenState(activity, packageName, versionCode, remoteVersionName, downloadUrl, surface, pageTag),
            packageName, appName, downloadUrl, versionCode, surface, pageTag, remoteVersionName,
        )
        return SlotBinder.performSlotClick(activity, binding, { rememberFocusedKey(pageTag) }, { RestoreReturnFocusReference(screen.actions)(pageTag) })
    }

    fun startDownload(versionCode: Long, packageName: String, title: String, url: String, key: String) {
        rememberFocusedKey(key)
        onAppLaunch(AppItem(packageName, packageName, "", title.ifBlank { packageName }, versionCode))
    }

    /** A click on a dynamic canvas weather-clock widget: the weather city picker. */
    fun onLongPress(instanceId: String) {
        rememberFocusedKey(instanceId)
        activity.showWeatherCityPicker(instanceId)
    }

    fun onSectionOpened(section: String) = rememberFocusedKey(section)

    fun showAppPicker(activity: Activity, key: String, frame: FocusOutlineFrame) {
        rememberFocusedKey(key)
        ShowAppPickerAction(this, activity, key, frame).invoke()
    }

    // ---- tiles ----

    fun addViewAt(view: View, x: Int, y: Int, width: Int, height: Int) {
        (view.parent as? ViewGroup)?.removeView(view)
        desktopRoot.addView(view, FrameLayout.LayoutParams(width, height).apply { leftMargin = x; topMargin = y })
    }

    private fun newFrame(width: Int, radius: Float, focusColor: Int, focusWidth: Float, focusScale: Float?) =
        FocusOutlineFrame(activity).apply {
            isFocusable = true
            isClickable = true
            cornerRadiusPx = radius
            focusBorderColor = focusColor
            focusBorderWidth = focusWidth
            animateScale = if (focusScale != null && focusScale > 0f) focusScale else FocusScale.scaleFor(width)
        }

    /**
     * A slot tile: the slot's image (local file, remote URL or the app's icon), its title and
     * subtitle, a click that launches the slot and MENU or long-press that opens the slot menu.
     */
    fun createTileWithDefaults(
        key: String,
        source: String,
        x: Int = 0,
        y: Int = 0,
        width: Int,
        height: Int,
        title: String? = null,
        subtitle: String? = null,
        iconPackages: List<String> = emptyList(),
        trackedKey: String? = null,
        cornerRadius: Float = 24f,
        surfaceColor: Int? = 0x33FFFFFF,
        titleColor: Int = Color.WHITE,
        subtitleColor: Int = 0xCCFFFFFF.toInt(),
        focusColor: Int = Color.WHITE,
        focusWidth: Float = 4.5f,
        focusScale: Float? = 0f,
        imageScaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP,
        useBlurBackground: Boolean = false,
        pillVisible: Boolean = true,
        defaultAppKey: String? = null,
        contentView: ViewGroup? = null,
        onFocusGained: (() -> Unit)? = null,
        onClick: (() -> Unit)? = null,
    ): FocusOutlineFrame {
        val slot = findSlotByKey(trackedKey ?: key) ?: resolveSlot(key) ?: defaultAppKey?.let { findSlotByKey(it) }
        val frame = newFrame(width, cornerRadius, focusColor, focusWidth, focusScale)
        frame.background = GradientDrawable().apply { setColor(surfaceColor ?: 0x33FFFFFF); this.cornerRadius = cornerRadius }
        val label = (title ?: slot?.title ?: "").trim()
        val sub = (subtitle ?: slot?.subtitle ?: "").trim()
        val slides = slot?.takeIf { it.isCarousel }?.carouselItems.orEmpty()
        if (slides.size > 1) {
            bindCarouselCard(frame, key, slot!!, slides, width, height, cornerRadius, label, sub)
        } else {
            val image = RoundedImageView(activity).apply { setCornerRadiusPx(cornerRadius); scaleType = imageScaleType }
            frame.addView(image, FrameLayout.LayoutParams(MATCH, MATCH))
            loadTileImage(image, slot, iconPackages, width, height, useBlurBackground)
        }
        if (slides.size <= 1 && pillVisible && (label.isNotEmpty() || sub.isNotEmpty())) {
            frame.addView(textBlock(label, sub, titleColor, subtitleColor), FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM))
        }
        frame.contentDescription = label.ifBlank { key }
        if (slides.size <= 1) frame.setOnClickListener {
            if (onClick != null && slot == null) onClick()
            else launchKey(key, slot, null, slot?.packageName ?: iconPackages.firstOrNull() ?: "", label)
        }
        val menu = { openTileMenu(key, slot, frame) }
        frame.setOnLongClickListener { menu(); true }
        addMenuFrame(frame, menu)
        registerFocus(key, source, frame) { onFocusGained?.invoke() }
        if (contentView != null) contentView.addView(frame, FrameLayout.LayoutParams(width, height).apply { leftMargin = x; topMargin = y })
        else addViewAt(frame, x, y, width, height)
        return frame
    }

    /**
     * A slot with several carousel items: the cover cross-fades to the next item every
     * carouselInterval seconds (5 by default) while the tile is not focused and the item's app is
     * not downloading, with dots, title, subtitle, icon, status badge and download overlay of the
     * current item. A click opens the item shown.
     */
    private fun bindCarouselCard(
        frame: FocusOutlineFrame, key: String, slot: DesktopSlotItem, slides: List<CarouselSlideItem>,
        width: Int, height: Int, radius: Float, title: String, subtitle: String,
    ) {
        val index = Ref.IntRef()
        val placeholder = Ref.ObjectRef<RoundedImageView?>().apply { element = RoundedImageView(activity).apply { setCornerRadiusPx(radius); scaleType = ImageView.ScaleType.CENTER_CROP } }
        val image = Ref.ObjectRef<RoundedImageView?>().apply { element = RoundedImageView(activity).apply { setCornerRadiusPx(radius); scaleType = ImageView.ScaleType.CENTER_CROP } }
        val titleView = Ref.ObjectRef<TextView?>().apply { element = TextView(activity).apply { setTextColor(Color.WHITE); setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 34f); setSingleLine(true); ellipsize = TextUtils.TruncateAt.END } }
        val subtitleView = Ref.ObjectRef<TextView?>().apply { element = TextView(activity).apply { setTextColor(0xCCFFFFFF.toInt()); setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 24f); setSingleLine(true); ellipsize = TextUtils.TruncateAt.END } }
        val icon = Ref.ObjectRef<RoundedImageView?>().apply { element = RoundedImageView(activity).apply { setCornerRadiusPx(16f) } }
        val badge = AppStatusBadgeView(activity, true)
        val overlay = AppDownloadProgressOverlay(activity, true, radius)
        frame.addView(placeholder.element, FrameLayout.LayoutParams(MATCH, MATCH))
        frame.addView(image.element, FrameLayout.LayoutParams(MATCH, MATCH))
        val dots = android.widget.LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        val dotViews = java.util.ArrayList<View>()
        for (i in slides.indices) {
            val dot = View(activity).apply { background = GradientDrawable().apply { cornerRadius = 3f } }
            dotViews.add(dot)
            dots.addView(dot, android.widget.LinearLayout.LayoutParams(6, 6).apply { rightMargin = 8 })
        }
        val info = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(24, 16, 24, 20)
            background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0xB3000000.toInt(), 0))
            addView(dots, android.widget.LinearLayout.LayoutParams(WRAP, 12))
            addView(android.widget.LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(icon.element, android.widget.LinearLayout.LayoutParams(56, 56).apply { rightMargin = 16 })
                addView(android.widget.LinearLayout(activity).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    addView(titleView.element)
                    addView(subtitleView.element)
                })
            })
        }
        frame.addView(info, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM))
        frame.addView(badge, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.END))
        frame.addView(overlay, FrameLayout.LayoutParams(MATCH, MATCH))
        val animator = Ref.ObjectRef<android.view.ViewPropertyAnimator?>()
        val fadeViews = java.util.ArrayList<View?>()
        val onImage = ThemeImageLoadCallback(index, image, placeholder, animator, radius, true, BadgeBinder().apply { bindBadge(badge) },
            frame, true, radius, width, height, this, fadeViews)
        val defaultPkg = slot.packageName.ifBlank { slot.targetApp }.trim()
        val select = IndexSelectionBinder(index, dotViews, slides, image, this, width, height, onImage, frame, title, subtitle, defaultPkg,
            slot, findAppItem(defaultPkg), titleView, subtitleView, icon, badge, Ref.FloatRef().apply { element = 16f },
            Ref.IntRef().apply { element = 56 }, slot.icon, frame, overlay)
        select(0)
        val delay = (if (slot.carouselInterval > 0) slot.carouselInterval else 5) * 1000L
        val poll = FocusPollRunnable(frame, delay, slides, index, defaultPkg, key, slides.size, select)
        val reset = AnimationResetAction(animator, placeholder, titleView, subtitleView, icon, badge)
        frame.addOnAttachStateChangeListener(DetachCleanupListener(frame, poll, reset))
        VisibilityCallbackAction(slides.size, frame, poll, delay, reset).invoke(false)
        frame.setOnClickListener {
            val item = slides.getOrNull(index.element)
            launchKey(key, slot, item, item?.packageName.orEmpty(), item?.title.orEmpty())
        }
    }

    /** A tile that keeps the plain slot look, with or without its title pill. */
    fun createFocusTile(
        key: String, id: String, x: Int, y: Int, width: Int, height: Int, flags: Int = 0,
        bindContent: FocusOutlineFrame.(FocusOutlineFrame) -> Unit,
    ): FocusOutlineFrame {
        val frame = newFrame(width, 24f, Color.WHITE, 4.5f, 0f)
        frame.bindContent(frame)
        registerFocus(key, id, frame) {}
        addViewAt(frame, x, y, width, height)
        return frame
    }

    /** A card whose content the caller draws; the card still takes focus under its key. */
    fun card(
        slotKey: String,
        slotLabel: String,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        iconRes: Int = 0,
        imagePath: String = "",
        borderColor: Int = Color.WHITE,
        foregroundMarginDp: Float = 0f,
        focusScale: Float = 0f,
        container: ViewGroup? = null,
        onFocused: (() -> Unit)? = null,
        showTitle: Boolean = true,
        onAttached: FocusOutlineFrame.() -> Unit,
    ): FocusOutlineFrame {
        val frame = newFrame(width, 24f, borderColor, 4.5f, focusScale)
        if (foregroundMarginDp > 0f) frame.focusPaddingPx = foregroundMarginDp
        if (iconRes != 0 || imagePath.isNotBlank()) {
            val image = RoundedImageView(activity).apply { setCornerRadiusPx(24f); scaleType = ImageView.ScaleType.CENTER_CROP }
            if (imagePath.isNotBlank()) decodeBitmapFile(imagePath, width, height)?.let { image.setImageBitmap(it) }
            else image.setImageResource(iconRes)
            frame.addView(image, FrameLayout.LayoutParams(MATCH, MATCH))
        }
        val slot = findSlotByKey(slotKey)
        if (showTitle && slot != null && slot.title.isNotBlank()) {
            frame.addView(textBlock(slot.title, "", Color.WHITE, 0), FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM))
        }
        frame.onAttached()
        registerFocus(slotKey, slotLabel, frame) { onFocused?.invoke() }
        if (container != null) container.addView(frame, FrameLayout.LayoutParams(width, height).apply { leftMargin = left; topMargin = top })
        else addViewAt(frame, left, top, width, height)
        return frame
    }

    /** A canvas widget tile drawn by bindLayout, for the dynamic skin. */
    fun createTileForPreview(
        itemId: String, itemType: String, x: Int, y: Int, width: Int, height: Int,
        surfaceColor: Int? = 0x33FFFFFF, skinRadius: Float = 24f, focusColor: Int = Color.WHITE,
        focusWidth: Float = 4.5f, focusScale: Float? = 0f, onClick: () -> Unit = {},
        applyFlipFx: Boolean = false, bindLayout: (FocusOutlineFrame) -> Unit,
    ): FocusOutlineFrame {
        val frame = newFrame(width, skinRadius, focusColor, focusWidth, focusScale)
        frame.background = GradientDrawable().apply { setColor(surfaceColor ?: 0x33FFFFFF); cornerRadius = skinRadius }
        frame.clipContentToRadius = applyFlipFx
        frame.setOnClickListener { onClick() }
        bindLayout(frame)
        registerFocus(itemId, itemType, frame) {}
        addViewAt(frame, x, y, width, height)
        return frame
    }

    /** A mirrored, fading copy of the tile below it, cut at maxBottom. */
    fun addReflection(tile: View, x: Int, y: Int, width: Int, height: Int, maxBottom: Int) {
        val reflectionHeight = minOf(height / 3, maxBottom - (y + height))
        if (reflectionHeight <= 0) return
        val mirror = ImageView(activity).apply { scaleY = -1f; alpha = 0.25f; scaleType = ImageView.ScaleType.FIT_START }
        addViewAt(mirror, x, y + height + 8, width, reflectionHeight)
        tile.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            if (v.width > 0 && v.height > 0) v.post { snapshot(v, reflectionHeight)?.let { mirror.setImageBitmap(it) } }
        }
    }

    private fun snapshot(view: View, bottomHeight: Int): Bitmap? = runCatching {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        Bitmap.createBitmap(bitmap, 0, maxOf(0, view.height - bottomHeight), view.width, minOf(bottomHeight, view.height))
    }.getOrNull()

    private fun openTileMenu(key: String, slot: DesktopSlotItem?, frame: FocusOutlineFrame) {
        if (slot?.isLockedOrCmsLocked == true || SubScreenModes.isAllAppsJump(slot?.jumpType, slot?.packageName)) return
        dialog = SlotChoiceDialog(activity, frame, key, !preferences.getGridCustomPkg(key).isNullOrBlank(), preferences.getGridCustomTitle(key).orEmpty(),
            ShowAppPickerAction(this, activity, key, frame), RestoreDefaultAction(this, key), { frame.requestFocus() })
        dialog?.show()
    }

    private fun textBlock(title: String, subtitle: String, titleColor: Int, subtitleColor: Int): View =
        android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(24, 16, 24, 20)
            background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0xB3000000.toInt(), 0))
            for ((text, color, size) in listOf(Triple(title, titleColor, 34f), Triple(subtitle, subtitleColor, 24f))) {
                if (text.isBlank()) continue
                addView(TextView(activity).apply {
                    this.text = text
                    setTextColor(color)
                    setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size)
                    setSingleLine(true)
                    ellipsize = TextUtils.TruncateAt.END
                })
            }
        }

    internal fun loadTileImage(image: RoundedImageView, slot: DesktopSlotItem?, iconPackages: List<String>, width: Int, height: Int, blur: Boolean) {
        val apply = { bitmap: Bitmap? ->
            if (bitmap != null && !destroyed) { if (blur) applyBlurBitmap(this, image, bitmap) else applyCardBitmap(this, image, bitmap) }
        }
        val local = slot?.localImagePath?.takeIf { it.isNotBlank() } ?: slot?.localBgPath?.takeIf { it.isNotBlank() }
        val remote = slot?.image?.takeIf { it.isNotBlank() } ?: slot?.backgroundImage?.takeIf { it.isNotBlank() }
        val pkg = slot?.packageName?.ifBlank { slot.targetApp }?.takeIf { it.isNotBlank() } ?: iconPackages.firstOrNull()
        when {
            local != null && decodeBitmapFile(local, width, height) != null -> apply(decodeBitmapFile(local, width, height))
            remote != null -> RemoteImageLoader.load(activity, UrlResolver.toAbsoluteUrl(remote), width, height) { apply(it) }
            pkg != null -> {
                image.scaleType = ImageView.ScaleType.CENTER_INSIDE
                findAppItem(pkg)?.let { app -> iconLoader.loadIconAsync(app, false) { apply(it) } }
                    ?: iconLoader.loadPackageIconAsync(pkg) { apply(it) }
            }
            else -> image.setImageResource(R.drawable.img_placeholder)
        }
    }

    fun bindBitmapWithFallback(image: RoundedImageView?, bitmap: Bitmap?, cornerRadiusPx: Float, size: Int) {
        if (image == null || destroyed) return
        bindBitmap(image, bitmap, cornerRadiusPx, size, bitmap == null)
    }

    object FocusScale {
        /** Wide tiles grow less on focus so they stay inside the screen: 1.10 for small, 1.04 for hero size. */
        fun scaleFor(width: Int): Float = when {
            width >= 900 -> 1.04f
            width >= 400 -> 1.06f
            else -> 1.10f
        }
    }

    companion object {
        private const val MATCH = FrameLayout.LayoutParams.MATCH_PARENT
        private const val WRAP = FrameLayout.LayoutParams.WRAP_CONTENT

        @JvmStatic
        fun applyCardBitmap(host: HomeRecommendationBinder, image: ImageView, bitmap: Bitmap) {
            if (!host.destroyed && !bitmap.isRecycled) image.setImageBitmap(bitmap)
        }

        /** Shows the bitmap darkened behind the tile's content, the look of a blurred backdrop. */
        @JvmStatic
        fun applyBlurBitmap(host: HomeRecommendationBinder, image: ImageView, bitmap: Bitmap) {
            if (host.destroyed || bitmap.isRecycled) return
            image.setImageBitmap(bitmap)
            image.setColorFilter(0x66000000)
        }

        @JvmStatic
        fun setRoundedBitmap(image: ImageView, bitmap: Bitmap?, radius: Float, width: Int, height: Int, fitCenter: Boolean) {
            (image as? RoundedImageView)?.setCornerRadiusPx(radius)
            image.scaleType = if (fitCenter) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
            if (bitmap != null && !bitmap.isRecycled) image.setImageBitmap(bitmap)
        }

        @JvmStatic
        fun bindBitmap(image: ImageView, bitmap: Bitmap?, radius: Float, size: Int, applyDrawable: Boolean) {
            (image as? RoundedImageView)?.setCornerRadiusPx(radius)
            when {
                bitmap != null && !bitmap.isRecycled -> image.setImageBitmap(bitmap)
                applyDrawable -> image.setImageResource(R.drawable.app_icon_placeholder)
                else -> image.setImageDrawable(null)
            }
            image.layoutParams?.let { if (size > 0) { it.width = size; it.height = size } }
        }

        /** Copies the frame's current look into the image, for a cross-fade from old to new. */
        @JvmStatic
        fun captureViewSnapshot(host: HomeRecommendationBinder, frame: FocusOutlineFrame, image: ImageView, index: Int) {
            if (host.destroyed || frame.width <= 0 || frame.height <= 0) return
            host.snapshot(frame, frame.height)?.let { image.setImageBitmap(it) }
        }


        @JvmStatic
        fun restoreAndClear(views: MutableList<out View?>) {
            views.forEach { it?.alpha = 1f }
            views.clear()
        }

        @JvmStatic
        fun createTileWithDefaults(host: HomeRecommendationBinder, key: String, id: String, x: Int, y: Int, width: Int, height: Int) =
            host.createTileWithDefaults(key, id, x, y, width, height)

        @JvmStatic
        fun createFixedTile(host: HomeRecommendationBinder, key: String, id: String, x: Int, y: Int, width: Int, height: Int, pillVisible: Boolean = true) =
            host.createTileWithDefaults(key, id, x, y, width, height, pillVisible = pillVisible)

        @JvmStatic
        fun createFocusTile(
            host: HomeRecommendationBinder, key: String, id: String, x: Int, y: Int, width: Int, height: Int,
            bindContent: FocusOutlineFrame.(FocusOutlineFrame) -> Unit,
        ) = host.createFocusTile(key, id, x, y, width, height, 0, bindContent)

        /** A dark band across the top of the screen, under the top bar. */
        @JvmStatic
        fun addTopScrim(host: HomeRecommendationBinder, width: Int, height: Int) {
            val scrim = View(host.activity).apply {
                background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x99000000.toInt(), 0))
                isFocusable = false
            }
            host.desktopRoot.addView(scrim, 0, FrameLayout.LayoutParams(maxOf(width, 1920), height))
        }

    }
}

/** The host under the name the focus carousel uses. */
typealias RecommendationLayoutHost = HomeRecommendationBinder
