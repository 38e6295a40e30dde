/*
 * The all-apps page: a vertical scroller holding a strip of sub-screen banners over a grid of
 * tiles. The grid lists the featured remote apps first, then the user's app groups and the other
 * installed apps, and ends with the system-apps folder. Tiles open their app, a group dialog or
 * the system folder; MENU on a tile opens the tile's action popup (add to a group, move, uninstall;
 * rename or remove a group). While editing, the D-pad moves the chosen tile and the order is kept
 * in the screen's preferences. The screen also backs the background image view and small helpers:
 * lambdas that capture an index and later update banner mode, focus or transition state, and a
 * DiffUtil callback that compares old and new entry lists, using separately given sizes, and
 * treats positions beyond both lists as a trailing item.
 */
package com.sydavex.launcher.ui.apps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.LruCache
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.desktop.DesktopState
import app.desktop.DesktopSubBannerItem
import app.desktop.DesktopSubFeaturedSlot
import app.desktop.DesktopSubScreenSnapshot
import app.dialog.AddToGroupDialog
import app.dialog.AllAppsItemDecoration
import app.dialog.AnchoredActionDialog
import app.dialog.AppEntryCallback
import app.dialog.BannerClickListener
import app.dialog.BitmapDecodeTask
import app.dialog.DialogDismissAction
import app.dialog.FocusChangeDispatcher
import app.dialog.GroupEditAction
import app.dialog.ScreenDeferredAction
import app.dialog.ScreenSupplierAction
import app.dialog.ScreenValueSupplier
import app.dialog.TextInputDialog
import app.dialog.TileEventHandler
import app.dialog.TileKeyHandler
import app.dispatch.DispatchRunnable
import app.iconloader.AppLauncher
import app.iconloader.IconLoader
import app.launcher.DesktopConfigStore
import app.launcher.callbacks.AllAppsAction
import app.network.FunctionRefAdapter
import app.remoteimage.RemoteImageLoader
import com.sydavex.launcher.app.HomeSlotController
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.AllAppsEntry
import com.sydavex.launcher.domain.AppGroup
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import java.util.concurrent.Executors

/**
 * [activity] hosts the screen; [homeOnly] is the picker mode, where a tile click places the app
 * in the home slot instead of opening it. [entryColumn] is the column focused on entry.
 */
class AllAppsScreen internal constructor(
    private val activity: LauncherActivity,
    apps: List<AppItem>,
    val homeOnly: Boolean,
    entryColumn: Int,
    val desktopConfig: DesktopConfigStore,
    val iconLoader: IconLoader,
    internal val homeSlot: HomeSlotController,
    val hideBgLayer: Boolean,
    desktopState: DesktopState,
) : FrameLayout(activity) {

    enum class ContentMode { TILE, BANNER }

    private val bgImageView: ImageView = BackgroundImageView(activity)

    private val featuredSlotValue = { slot: DesktopSubFeaturedSlot -> slot.slotIndex }

    private val bannerItemValue = { item: DesktopSubBannerItem -> item.id }

    private fun sortFeaturedSlots(slots: List<DesktopSubFeaturedSlot>) = slots.sortedBy(featuredSlotValue)

    private fun sortAppsByTitle(items: List<AppItem>) = items.sortedBy { it.title }

    /**
     * Switches to BANNER mode and stores the captured index; index 2 makes lastFocusIndex 2.
     */
    private fun bannerFocusCallback(index: Int): () -> Unit = {
        contentMode = ContentMode.BANNER
        lastFocusIndex = index
    }

    private fun focusOutlineCallback(frame: FocusOutlineFrame): () -> Unit = {
        // Only refresh while the outline is actually shown on screen.
        if (frame.visibility == View.VISIBLE && frame.isAttachedToWindow) {
            updateFocusOutline()
        }
    }

    /**
     * Clears activeTransition before refocusing, so focus is applied with no transition marked as
     * running.
     */
    private fun refocusCallback(index: Int): () -> Unit = {
        activeTransition = null
        focusBannerSlot(index)
    }

    /**
     * Also clears the transition, but leaves focus alone while launchInProgress is set.
     */
    private fun refocusUnlessLaunchingCallback(index: Int): () -> Unit = {
        activeTransition = null
        if (!launchInProgress) {
            focusBannerSlot(index)
        }
    }

    private fun enterCallback(index: Int): () -> Unit = {
        afterEnterTransition(index, this)
    }

    private fun exitCallback(index: Int): () -> Unit = {
        afterExitTransition(index, this)
    }

    /**
     * Sizes may exceed the entry lists. With 3 entries and size 4 on both sides, position 3 is
     * past both lists: the items match, and their contents match only if the app list is
     * unchanged.
     */
    private fun entriesDiffCallback(
        oldSize: Int,
        newSize: Int,
        oldEntries: ArrayList<AllAppsEntry>,
        newEntries: List<AllAppsEntry>,
        newApps: List<AppItem>,
    ) = object : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldSize

        override fun getNewListSize(): Int = newSize

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldEntry = oldEntries.getOrNull(oldItemPosition)
            val newEntry = newEntries.getOrNull(newItemPosition)
            // Past the end of both entry lists, contents match while the app list is unchanged.
            if (oldEntry == null && newEntry == null) {
                // Compares the new app list with the screen's current apps by list equality.
                return newApps == installedApps
            }
            if (oldEntry != null && newEntry != null) {
                return oldEntry == newEntry
            }
            // One side has an entry and the other is past the end, so they differ.
            return false
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldEntry = oldEntries.getOrNull(oldItemPosition)
            val newEntry = newEntries.getOrNull(newItemPosition)
            if (oldEntry == null && newEntry == null) {
                return true
            }
            if (oldEntry != null && newEntry != null) {
                // Identity is by id alone. A same-id entry with other fields changed counts as a
                // content change, not a removal plus an insertion.
                return oldEntry.id == newEntry.id
            }
            return false
        }
    }

    // ── Layout and state ─────────────────────────────────────────────────

    /** Wide banner-card tiles in 5 columns on a secondary screen; icon tiles in 6 otherwise. */
    val centered: Boolean = SubScreenModes.isSecondaryScreen(desktopState.subScreenMode)
    val columns: Int = if (centered) 5 else 6
    val rowGap: Int = 36
    val focusZone: String = if (homeOnly) "app_picker" else "all_apps"
    val appLauncher: AppLauncher get() = activity.container.iconProvider

    var installedApps: List<AppItem> = apps
        private set
    var systemApps: List<AppItem> = emptyList()
        private set
    var allEntries: List<AllAppsEntry> = emptyList()
        private set
    /** Featured remote apps lead the grid; they are flagged as new and never move. */
    var bannerCount: Int = 0
        private set
    private var banners: List<DesktopSubBannerItem> = emptyList()
    private var featuredSlots: List<DesktopSubFeaturedSlot> = emptyList()

    var contentMode = ContentMode.TILE
    /** The banner slot that had focus last, or -1. */
    var lastFocusIndex = -1
    var focusedTile = -1
    var focusColumn = entryColumn
    var pendingPosition = 0
    /** Key code of the last move made while editing. */
    var pendingDirection = 0
    var resetting = false
    var suppressFocus = false
    var refreshingOptions = false
    var entranceAnimationPlaying = false
    var launchInProgress = false
    private var activeTransition: Animator? = null

    /** While editing, the tile at [editingPosition] moves with the D-pad. */
    var editing = false
    var editingPosition: Int? = null

    var groupDialog: Dialog? = null
    var moveDialog: Dialog? = null
    var renameDialog: Dialog? = null
    var confirmDialog: Dialog? = null

    val bannerTiles = ArrayList<FocusOutlineFrame>()
    var bannerStrip: View? = null
        private set
    val scrollView = FullAppsScrollView(activity)
    val gridContainer = FrameLayout(activity)
    val recyclerView = RecyclerView(activity)
    internal val adapter: AllAppsAdapter
    private val content = LinearLayout(activity)
    private val bannerRow = FrameLayout(activity)

    /** Saves the focused tile for the focus zone once focus has rested for 320 ms. */
    val pendingDispatch = Runnable {
        if (!refreshingOptions && focusedTile >= 0) desktopConfig.setFocusPosition(focusedTile, focusZone)
    }

    init {
        clipChildren = false
        clipToPadding = false
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        bgImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        bgImageView.visibility = if (hideBgLayer) View.GONE else View.VISIBLE
        addView(bgImageView, LayoutParams(-1, -1))

        content.orientation = LinearLayout.VERTICAL
        content.clipChildren = false
        content.clipToPadding = false
        content.setPadding(0, 64, 0, 96)
        bannerRow.clipChildren = false
        bannerRow.clipToPadding = false
        content.addView(bannerRow, LinearLayout.LayoutParams(-1, -2))

        adapter = AllAppsAdapter(
            iconLoader,
            if (centered) 222 else 234,
            centered,
            AppEntryCallback(0, this),
            ScreenValueSupplier(0, this),
            ScreenSupplierAction(0, this),
            ScreenValueSupplier(2, this),
            TileEventHandler(0, this),
            ScreenValueSupplier(3, this),
            TileEventHandler(1, this),
            FunctionRefAdapter(this),
            TileEventHandler(2, this),
            TileKeyHandler(this),
            ScreenValueSupplier(1, this),
        )
        recyclerView.layoutManager = ExtraSpaceGridLayoutManager(activity, columns)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        recyclerView.clipChildren = false
        recyclerView.clipToPadding = false
        recyclerView.isFocusable = false
        recyclerView.addItemDecoration(AllAppsItemDecoration(this))
        gridContainer.clipChildren = false
        gridContainer.clipToPadding = false
        gridContainer.addView(recyclerView, LayoutParams(-1, -2))
        content.addView(gridContainer, LinearLayout.LayoutParams(-1, -2).apply {
            leftMargin = 96
            rightMargin = 96
            topMargin = 24
        })
        scrollView.addView(content, LayoutParams(-1, -2))
        addView(scrollView, LayoutParams(-1, -1))

        applyDesktopState(desktopState)
        applySnapshot(desktopConfig.getSubScreenConfig())
    }

    // ── Entries ──────────────────────────────────────────────────────────

    /** Grid size: every entry plus the system-apps folder when there are system apps. */
    fun itemCount(): Int = allEntries.size + if (systemApps.isNotEmpty()) 1 else 0

    /** Takes a new installed-app list, as the launcher state changes. */
    fun submitApps(apps: List<AppItem>) {
        if (apps == installedApps && allEntries.isNotEmpty()) return
        val oldApps = installedApps
        installedApps = apps
        rebuildEntries(oldApps)
    }

    /** Rebuilds the entries after groups, order or featured apps changed. */
    fun refreshEntries(keepFocus: Boolean = false) {
        val focused = focusedItemIndex()
        rebuildEntries(installedApps)
        if (keepFocus && focused != null) post { focusBannerSlot(focused.coerceAtMost(itemCount() - 1)) }
    }

    private fun rebuildEntries(previousApps: List<AppItem>) {
        val oldEntries = ArrayList(allEntries)
        val oldSize = itemCount()
        val oldSystemApps = systemApps
        systemApps = installedApps.filter { it.isSystem }.sortedBy { it.title }
        val byPackage = installedApps.associateBy { it.packageName }
        val featured = sortFeaturedSlots(featuredSlots).filter { it.packageName.isNotBlank() }.map { slot ->
            byPackage[slot.packageName] ?: AppItem(
                "featured_" + slot.id.ifBlank { slot.packageName }, slot.packageName, "",
                slot.title.ifBlank { slot.appName }, slot.versionCode, iconUrl = slot.icon,
            )
        }.distinctBy { it.packageName }
        val featuredPackages = featured.mapTo(HashSet()) { it.packageName }
        val groups = desktopConfig.appGroups
        val grouped = groups.flatMapTo(HashSet()) { it.packageNames }
        val groupEntries = groups.map { group ->
            AllAppsEntry.Group(group, group.packageNames.mapNotNull { byPackage[it] })
        }
        val rest = sortAppsByTitle(installedApps.filter {
            !it.isSystem && it.packageName !in grouped && it.packageName !in featuredPackages
        }).map { AllAppsEntry.App(it) }
        val movable = applySavedOrder(groupEntries + rest)
        val newEntries = featured.map { AllAppsEntry.App(it) } + movable
        bannerCount = featured.size
        allEntries = newEntries
        val newSize = itemCount()
        // With a changed system folder the trailing item is rebound as well.
        val diff = DiffUtil.calculateDiff(
            entriesDiffCallback(oldSize, newSize, oldEntries, newEntries, if (systemApps == oldSystemApps) installedApps else previousApps)
        )
        DispatchRunnable(diff, 8, this).run()
    }

    private val orderPrefs get() = context.getSharedPreferences("all_apps_order", Context.MODE_PRIVATE)

    private fun applySavedOrder(entries: List<AllAppsEntry>): List<AllAppsEntry> {
        val order = orderPrefs.getString(focusZone, "").orEmpty().split(',').filter { it.isNotEmpty() }
        if (order.isEmpty()) return entries
        val rank = order.withIndex().associate { it.value to it.index }
        // Entries missing from the saved order keep their place after the ordered ones.
        return entries.sortedBy { rank[it.id] ?: (order.size + entries.indexOf(it)) }
    }

    private fun saveOrder() {
        val ids = allEntries.drop(bannerCount).joinToString(",") { it.id }
        orderPrefs.edit().putString(focusZone, ids).apply()
    }

    // ── Banners ──────────────────────────────────────────────────────────

    /** Takes a new sub-screen snapshot: its banners fill the strip, its featured slots lead the grid. */
    fun applySnapshot(snapshot: DesktopSubScreenSnapshot) {
        banners = if (snapshot.enabled) snapshot.banners.filter { it.enabled } else emptyList()
        featuredSlots = snapshot.visibleFeaturedSlots
        buildBannerStrip()
        rebuildEntries(installedApps)
    }

    private fun buildBannerStrip() {
        bannerRow.removeAllViews()
        bannerTiles.clear()
        if (banners.isEmpty()) {
            bannerStrip = null
            return
        }
        val strip = FrameLayout(context).apply { clipChildren = false; clipToPadding = false }
        banners.forEachIndexed { index, banner ->
            val frame = FocusOutlineFrame(context).apply {
                cornerRadiusPx = 24f
                isFocusable = true
                isFocusableInTouchMode = true
            }
            frame.addView(RoundedImageView(context).apply {
                cornerRadiusPx = 24f
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = GradientDrawable().apply { setColor(Color.argb(40, 255, 255, 255)); cornerRadius = 24f }
            }, LayoutParams(-1, -1))
            frame.addView(TextView(context).apply {
                setTextSize(0, 28f)
                setTextColor(Color.WHITE)
                setShadowLayer(4f, 0f, 2f, Color.argb(140, 0, 0, 0))
                setPadding(24, 0, 24, 16)
            }, LayoutParams(-1, -2, Gravity.BOTTOM))
            frame.onFocusChangeListener = FocusChangeDispatcher(this, frame, index, 0)
            strip.addView(frame, LayoutParams(544, 248).apply { leftMargin = 96 + index * 592 })
            bannerTiles.add(frame)
        }
        bannerRow.addView(strip, LayoutParams(96 + banners.size * 592, 248))
        bannerStrip = strip
        banners.indices.forEach { showBanner(it, animate = false) }
    }

    /** Binds banner slot [index]: its image, title and click target. */
    fun showBanner(index: Int, animate: Boolean) {
        val banner = banners.getOrNull(index) ?: return
        val frame = bannerTiles.getOrNull(index) ?: return
        val image = frame.getChildAt(0) as ImageView
        val label = frame.getChildAt(1) as TextView
        val title = banner.title.ifBlank { banner.targetApp }
        label.text = title
        label.visibility = if (banner.showTitle && title.isNotBlank()) View.VISIBLE else View.GONE
        val path = banner.localImagePath
        val cached = bitmapCache.get(path)
        if (cached != null) {
            setRoundedBitmap(image, cached, 24f)
        } else if (path.isNotBlank()) {
            image.tag = path
            decodeExecutor.execute(BitmapDecodeTask(path, Bitmap.Config.RGB_565, path, image, this, 24f))
        } else {
            // Not on the box yet: fetched once into the image cache, where the next sync's cacheBanner finds it.
            RemoteImageLoader.load(context, banner.imageUrl, 1088, 496) { bitmap -> bitmap?.let { setRoundedBitmap(image, it, 24f) } }
        }
        if (animate) {
            image.alpha = 0f
            image.animate().alpha(1f).setDuration(200L).start()
        }
        val appItem = installedApps.firstOrNull { it.packageName == banner.packageName }
        frame.setOnClickListener(
            BannerClickListener(
                this, index, banner.packageName, banner.downloadUrl, banner.versionCode, frame,
                appItem, banner, banner.title, "all_apps_banner_$index",
            )
        )
    }

    // ── Focus and scroll ─────────────────────────────────────────────────

    /** Index of the tile that holds focus, or null. */
    fun focusedItemIndex(): Int? {
        val focused = findFocus() ?: return null
        val holder = recyclerView.findContainingViewHolder(focused) ?: return null
        return holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
    }

    fun findTileAt(position: Int): AppTileView? =
        (recyclerView.findViewHolderForAdapterPosition(position) as? AllAppsAdapter.AppTileViewHolder)?.tile

    /** True when the whole tile at [position] lies inside the visible part of the scroller. */
    fun isTileVisible(position: Int): Boolean {
        val tile = findTileAt(position) ?: return false
        val rect = Rect()
        return tile.getGlobalVisibleRect(rect) && rect.height() >= tile.height
    }

    fun isFocusAnimationDisabled(position: Int): Boolean =
        entranceAnimationPlaying || (editing && position == editingPosition)

    /** Focuses the tile at [position], scrolling it into view first when it is not laid out. */
    fun focusBannerSlot(position: Int) {
        if (position !in 0 until itemCount()) return
        contentMode = ContentMode.TILE
        val tile = findTileAt(position)
        if (tile != null) {
            if (!tile.frame.hasFocus()) tile.frame.requestFocus()
            return
        }
        recyclerView.scrollToPosition(position)
        pendingFocusIndex = position
        removeCallbacks(focusRunnable)
        post(focusRunnable)
    }

    /** Focuses pendingFocusIndex once the grid has laid that tile out. */
    val focusRunnable = Runnable {
        findTileAt(pendingFocusIndex)?.frame?.requestFocus()
        pendingFocusIndex = -1
    }
    var pendingFocusIndex = -1

    /** Eases the page back to its top, after an animated entry from a home column. */
    val scrollRunnable = Runnable { scrollView.smoothScrollTo(0, 0) }

    fun scrollToPosition(position: Int) {
        pendingPosition = position
        focusBannerSlot(position)
    }

    /** Focuses the first-row tile in [column], as the page is entered from that home column. */
    fun scrollToColumn(column: Int, animate: Boolean) {
        focusColumn = column
        if (scrollView.scrollY != 0) {
            if (animate) post(scrollRunnable) else scrollView.scrollTo(0, 0)
        }
        focusBannerSlot(column.coerceIn(0, (minOf(columns, itemCount()) - 1).coerceAtLeast(0)))
    }

    // ── Page entry ───────────────────────────────────────────────────────

    /** Set before the page turns in: the next focus request goes to the first-row tile of anchorColumn. */
    var enterPending = false
    var anchorColumn = 0
    /** The entry also puts the banner strip and the page back at their start. */
    var resetOnEnter = false
    /** The panel draws no backdrop of its own, so the host's blurred wallpaper shows through. */
    val usesHostBlur: Boolean get() = hideBgLayer

    /** The banner strip as a row that scrolls sideways; item i starts 96 + 592 * i px in. */
    inner class HeaderRow {
        fun scrollToItem(index: Int, offset: Int) = bannerRow.scrollTo((96 + index * 592 - offset).coerceAtLeast(0), 0)
    }
    val headerRow = HeaderRow()
    /** The strip's leading inset, where item 0 rests. */
    val rowOffset = 96

    fun stopAnimations() {
        activeTransition?.cancel()
        activeTransition = null
        content.animate().cancel()
        content.alpha = 1f
        content.translationY = 0f
        entranceAnimationPlaying = false
    }

    /** Rows the entries need, and rows whose tiles are laid out now. */
    fun requiredRowCount(): Int = (itemCount() + columns - 1) / columns
    val builtRowCount: Int get() = (recyclerView.childCount + columns - 1) / columns

    /** Binds the tiles again so every row is current before the page turns in. */
    fun buildRows(rows: Int) {
        recyclerView.setItemViewCacheSize(rows * columns)
        adapter.notifyDataSetChanged()
    }

    /** Lays the page out at the design size, so a page turn draws it complete. */
    fun applyLayout() {
        measure(MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY))
        layout(left, top, left + 1920, top + 1080)
    }

    /** Draws a mounted page's content: the grid fades in; the page turn makes it visible and focusable. */
    fun show() {
        playEntrance(anchorColumn.coerceIn(0, (minOf(columns, itemCount()) - 1).coerceAtLeast(0)))
    }

    /** The window has focus again: a page that lost its focused tile gets it back. */
    fun onWindowFocused() {
        if (findFocus() == null) focusBannerSlot(focusedTile.coerceAtLeast(0))
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        if (!enterPending) return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
        enterPending = false
        if (resetOnEnter) {
            resetOnEnter = false
            headerRow.scrollToItem(0, rowOffset)
        }
        scrollToColumn(anchorColumn, false)
        return true
    }

    /** Rebinds every tile, so editing arrows and selection follow the current state. */
    fun refreshState() {
        adapter.notifyItemRangeChanged(0, itemCount())
    }

    private fun updateFocusOutline() {
        findTileAt(focusedTile)?.applyFocus(true, animate = false)
    }

    /**
     * The grid binds its tiles as they scroll in, so every entry counts as rendered and
     * PeriodicTask 1 finds no batch left to render.
     */
    fun totalItemCount(): Int = itemCount()
    val renderedCount: Int get() = adapter.itemCount
    var renderAll = true
    val batchSize: Int get() = columns * 2
    fun renderUpTo(index: Int) = adapter.notifyItemRangeChanged(0, index + 1)

    /** The backdrop drawn while icons load; without a drawable the icons are read again. */
    val placeholderView: ImageView get() = bgImageView

    fun columnCount(): Int = columns

    val currentPosition: Int get() = focusedTile

    /** Gives the focused tile its expanded look again once a page turn has settled. */
    val settleTask = Runnable { updateFocusOutline() }

    /** Warms the icon cache for the installed apps before the page is first shown. */
    fun preload() = iconLoader.prefetchIcons(installedApps)

    /** Re-reads the icons, for example after the icon cache was cleared. */
    fun refreshIcons() {
        refreshState()
        banners.indices.forEach { showBanner(it, animate = false) }
    }

    /** Fades the grid in, then focuses [index]; focus animations wait until it ends. */
    fun playEntrance(index: Int) {
        activeTransition?.cancel()
        entranceAnimationPlaying = true
        content.alpha = 0f
        content.translationY = 60f
        val end = enterCallback(index)
        content.animate().alpha(1f).translationY(0f).setDuration(260L).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                content.animate().setListener(null)
                end()
            }
        }).start()
    }

    /** Fades the grid out; focus returns to [index] if the page is shown again. */
    fun playExit(index: Int) {
        entranceAnimationPlaying = true
        val end = exitCallback(index)
        content.animate().alpha(0f).setDuration(200L).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                content.animate().setListener(null)
                end()
            }
        }).start()
    }

    // ── Keys, editing and menus ──────────────────────────────────────────

    /** D-pad on a tile outside editing: edges lead to the banner strip or back home. */
    fun handleTileDirection(position: Int, event: KeyEvent): Boolean {
        val count = itemCount()
        return when (event.keyCode) {
            KeyEvent.KEYCODE_MENU -> onTileLongClicked(position)
            KeyEvent.KEYCODE_DPAD_UP -> if (position < columns) {
                val banner = bannerTiles.getOrNull(lastFocusIndex.coerceAtLeast(0)) ?: bannerTiles.firstOrNull()
                if (banner != null) banner.requestFocus() else homeSlot.openHomeSlot(position % columns)
                true
            } else false
            KeyEvent.KEYCODE_DPAD_DOWN -> if (position + columns >= count) {
                // From a row above the last, a short last row still takes focus on its last tile.
                if (position / columns < (count - 1) / columns) focusBannerSlot(count - 1)
                true
            } else false
            KeyEvent.KEYCODE_DPAD_LEFT -> position % columns == 0
            KeyEvent.KEYCODE_DPAD_RIGHT -> position % columns == columns - 1 || position == count - 1
            else -> false
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val position = editingPosition
        if (editing && position != null) {
            if (event.action != KeyEvent.ACTION_DOWN) return true
            val moves = TileEventHandler(0, this).invoke(position) as BooleanArray
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> if (moves[0]) moveItem(position, position - columns)
                KeyEvent.KEYCODE_DPAD_DOWN -> if (moves[1]) moveItem(position, minOf(position + columns, allEntries.size - 1))
                KeyEvent.KEYCODE_DPAD_LEFT -> if (moves[2]) moveItem(position, position - 1)
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (moves[3]) moveItem(position, position + 1)
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> clearPending()
                else -> return super.dispatchKeyEvent(event)
            }
            pendingDirection = event.keyCode
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.action == KeyEvent.ACTION_DOWN &&
            contentMode == ContentMode.BANNER && itemCount() > 0
        ) {
            focusBannerSlot(focusColumn.coerceIn(0, minOf(columns, itemCount()) - 1))
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** Moves the entry at [from] to [to] and keeps the new order. */
    fun moveItem(from: Int, to: Int) {
        if (from == to || from !in bannerCount until allEntries.size || to !in bannerCount until allEntries.size) return
        val list = allEntries.toMutableList()
        list.add(to, list.removeAt(from))
        allEntries = list
        editingPosition = to
        adapter.notifyItemMoved(from, to)
        saveOrder()
        refreshState()
        post { findTileAt(to)?.frame?.requestFocus() }
    }

    /** Leaves editing and clears the moved tile's arrows. */
    fun clearPending() {
        val position = editingPosition
        editing = false
        editingPosition = null
        refreshState()
        if (position != null) post { focusBannerSlot(position) }
    }

    /** MENU or a long press on a tile opens its action popup. */
    fun onTileLongClicked(position: Int): Boolean {
        if (homeOnly || editing) return false
        val anchor = findTileAt(position)?.frame ?: return false
        val actions = ArrayList<AnchoredActionDialog.ManageAction>()
        when (val entry = allEntries.getOrNull(position)) {
            is AllAppsEntry.App -> {
                val app = entry.app
                actions.add(AnchoredActionDialog.ManageAction("添加到分组") { showAddToGroup(app, position) })
                if (position >= bannerCount) {
                    actions.add(AnchoredActionDialog.ManageAction("移动位置") {
                        editing = true
                        editingPosition = position
                        refreshState()
                    })
                }
                if (!app.isSystem && installedApps.any { it.packageName == app.packageName }) {
                    actions.add(AnchoredActionDialog.ManageAction("卸载应用") { homeSlot.uninstallApp(app) })
                }
            }
            is AllAppsEntry.Group -> {
                actions.add(AnchoredActionDialog.ManageAction("重命名") { showRename(entry.group, position) })
                actions.add(AnchoredActionDialog.ManageAction("移动位置") {
                    editing = true
                    editingPosition = position
                    refreshState()
                })
                actions.add(AnchoredActionDialog.ManageAction("解散分组", AllAppsAction(position, 2, this, entry.group)))
            }
            null -> return false
        }
        confirmDialog?.dismiss()
        confirmDialog = AnchoredActionDialog(context, anchor, iconLoader, actions = actions, action = ClearAndRefresh(position, this))
            .also { it.show() }
        return true
    }

    private fun showAddToGroup(app: AppItem, position: Int) {
        moveDialog?.dismiss()
        moveDialog = AddToGroupDialog(
            context, app, desktopConfig.appGroups,
            GroupEditAction(this, app, position, 0),
            { showCreateGroup(app, position) },
            DialogDismissAction(this, position, 0),
        ).also { it.show() }
    }

    private fun showCreateGroup(app: AppItem?, position: Int) {
        renameDialog?.dismiss()
        val create = GroupCreator(this, app, position)
        renameDialog = TextInputDialog(context, "新建分组", "", { create(it); renameDialog = null }, { renameDialog = null })
            .also { it.show() }
    }

    private fun showRename(group: AppGroup, position: Int) {
        renameDialog?.dismiss()
        val rename = GroupEditAction(this, group, position, 1)
        val done = ScreenDeferredAction(position, 1, this)
        renameDialog = TextInputDialog(context, "重命名分组", group.name, { rename(it); done() }, { done() })
            .also { it.show() }
    }

    // ── Desktop state ────────────────────────────────────────────────────

    /** Paints the backdrop from the desktop's background colour, or its gradient otherwise. */
    fun applyDesktopState(state: DesktopState) {
        val bg = state.bgConfig
        val color = bg.getColor()?.let { runCatching { Color.parseColor(it) }.getOrNull() }
        bgImageView.setImageDrawable(
            if (color != null) ColorDrawable(color)
            else GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(
                    runCatching { Color.parseColor(bg.gradientStart) }.getOrDefault(Color.rgb(30, 58, 95)),
                    runCatching { Color.parseColor(bg.gradientEnd) }.getOrDefault(Color.rgb(15, 23, 42)),
                ),
            )
        )
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(pendingDispatch)
        listOf(groupDialog, moveDialog, renameDialog, confirmDialog).forEach { it?.dismiss() }
        super.onDetachedFromWindow()
    }

    companion object {
        /** Decoded banner images by file path, about 24 MB at most. */
        val bitmapCache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }

        private val decodeExecutor = Executors.newSingleThreadExecutor()

        fun setRoundedBitmap(view: ImageView, bitmap: Bitmap, cornerRadius: Float) {
            (view as? RoundedImageView)?.cornerRadiusPx = cornerRadius
            view.setImageBitmap(bitmap)
        }

        /** Leaves editing, so no tile keeps its move arrows. */
        fun clearRowSelection(screen: AllAppsScreen) = screen.clearPending()

        fun afterEnterTransition(index: Int, screen: AllAppsScreen) {
            screen.entranceAnimationPlaying = false
            screen.activeTransition = null
            screen.focusBannerSlot(index)
        }

        fun afterExitTransition(index: Int, screen: AllAppsScreen) {
            screen.entranceAnimationPlaying = false
            screen.activeTransition = null
            screen.pendingPosition = index
        }
    }
}
