/*
 * Feeds the all-apps RecyclerView grid: each position resolves through entryProvider to an app
 * entry, a group entry, or null for the system apps folder, and the bind fills an AppTileView to
 * match. App tiles merge the live item with pending and catalog download data to choose the badge
 * version, the title and the icon source, while group tiles are handed to bindGroup. The item
 * count, the editing position and the selection state are read from the injected suppliers on
 * every call, so the adapter keeps no list of its own. Every bind reattaches click, long-click,
 * focus and key listeners built with the holder, and recycling collapses any expanded group.
 */
package com.sydavex.launcher.ui.apps

import app.background.DpadKeyListener
import app.dialog.ScreenValueSupplier
import app.dialog.ScreenSupplierAction
import app.dialog.AppEntryCallback
import app.dialog.TileEventHandler
import app.dialog.TileKeyHandler
import app.home.recommend.ClickDispatcher
import app.iconloader.IconLoader
import app.install.AppDownloadCoordinator
import app.packages.PackageInfoCache
import app.tasks.FocusHighlightListener
import app.tasks.LongClickHandler

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sydavex.launcher.domain.AllAppsEntry
import com.sydavex.launcher.platform.download.AppDownloadSurface

class AllAppsAdapter(
    val iconLoader: IconLoader,
    val tileHeight: Int,
    val compact: Boolean,
    val entryProvider: AppEntryCallback,
    val statusProvider: ScreenValueSupplier,
    val itemCountProvider: ScreenSupplierAction,
    val selectionHolder: ScreenValueSupplier,
    val selectionProvider: TileEventHandler,
    val visibleCountProvider: ScreenValueSupplier,
    val checkedProvider: TileEventHandler,
    val badgeSource: (Any?) -> Any?,
    val progressProvider: TileEventHandler,
    val groupProvider: TileKeyHandler,
    val screenCallback: ScreenValueSupplier
) : RecyclerView.Adapter<AllAppsAdapter.AppTileViewHolder>() {

    init {
        // Stable ids let RecyclerView keep tile views tied to entries across refreshes, so
        // getItemId must give the same value for the same entry every time.
        setHasStableIds(true)
    }

    /**
     * The count is read fresh on each call, and the supplier must return a Number because the
     * result is cast before conversion.
     */
    override fun getItemCount(): Int = (itemCountProvider.invoke() as Number).toInt()

    /**
     * The id is the entry id's hashCode widened to Long.
     */
    override fun getItemId(position: Int): Long {
        // The system apps folder has no entry and uses a fixed id.
        return (entryProvider.invoke(position) as AllAppsEntry?)?.id?.hashCode()?.toLong() ?: 1803789438L
    }

    override fun onBindViewHolder(holder: AppTileViewHolder, position: Int) {
        val editingPosition = selectionHolder.screen.editingPosition
        // A tile counts as focused only when an editing position exists and equals this position;
        // selection state is fetched only then, and null is passed on otherwise.
        val isFocused = editingPosition != null && position == editingPosition
        val isSelected = if (isFocused) selectionProvider.invoke(position) as BooleanArray? else null
        val entry = entryProvider.invoke(position) as AllAppsEntry?
        val tile = holder.tile
        when (entry) {
            is AllAppsEntry.App -> {
                val recentCount = (visibleCountProvider.invoke() as Number).toInt()
                // The first recentCount positions are flagged as new; with a count of 0, no tile
                // gets the flag this way.
                val isRecentApp = recentCount > 0 && position >= 0 && position < recentCount
                val liveItem = entry.app
                val icons = iconLoader
                // The incremented generation is stored on the tile and handed to the icon loads
                // below, marking which bind started them.
                val generation = tile.bindGeneration + 1
                tile.bindGeneration = generation
                tile.arrowsEnabled = isFocused
                // A reused view may have shown a group before, so the group icons are hidden and
                // the single icon is shown again.
                tile.iconContainer.visibility = View.GONE
                val icon = tile.iconView
                icon.visibility = View.VISIBLE
                val surface = AppDownloadSurface.ALL_APPS
                tile.progressOverlay.bind(liveItem.packageName, surface)
                val isNew = isRecentApp ||
                    AppDownloadCoordinator.getRemoteInfo(liveItem.packageName)?.isNew == true
                val pending = AppDownloadCoordinator.getInstallableRemoteInfo(liveItem.packageName)
                val catalog = AppDownloadCoordinator.getRemoteInfo(liveItem.packageName)
                val installed = PackageInfoCache.isPackageInstalled(tile.context, liveItem.packageName)
                // The badge takes the larger of the pending code and, only for uninstalled apps,
                // the item's code; pending 12 and item 10 give 12, and an installed app with
                // nothing pending gives 0.
                val versionCode = Math.max(
                    pending?.versionCode ?: 0L,
                    if (!installed) liveItem.versionCode.toLong() else 0L
                )
                // The version name comes from the pending entry first, then from the catalog for
                // uninstalled apps, and stays empty otherwise.
                var versionName = pending?.versionName ?: ""
                if (versionName.isBlank()) {
                    // Installed apps show no catalog version name.
                    versionName = if (!installed) catalog?.versionName ?: "" else ""
                }
                val label = pending?.title ?: ""
                // The live item is passed only when the package is installed.
                tile.statusBadge.bind(
                    liveItem.packageName,
                    versionCode,
                    "",
                    if (installed) liveItem else null,
                    isNew,
                    surface,
                    remoteVersionName = versionName,
                    title = label
                )
                val card = tile.frame
                // Compact tiles drop the card background and load a banner instead of an icon.
                if (tile.isWide) {
                    card.background = null
                    tile.loadItemIcon(tile.iconView, liveItem, icons, generation, 248, 148, 32.0f)
                } else {
                    var iconUrl = liveItem.iconUrl
                    // A blank live icon URL falls back to the catalog entry's URL, or to empty
                    // when there is no catalog entry.
                    if (iconUrl.isBlank()) {
                        iconUrl = AppDownloadCoordinator.getRemoteInfo(liveItem.packageName)?.iconUrl ?: ""
                    }
                    // An uninstalled app with a URL always loads remotely; otherwise a cached
                    // bitmap wins, then the URL, then a bundled placeholder image.
                    if (!installed && !iconUrl.isBlank()) {
                        tile.loadRemoteIcon(tile.iconView, iconUrl, liveItem, icons, generation)
                    } else {
                        val bitmap = icons.peekIcon(liveItem)
                        if (bitmap != null) {
                            // The tag records which app the bitmap belongs to; the placeholder
                            // branch clears it.
                            icon.tag = liveItem.id
                            AppTileView.setRoundedBitmap(icon, bitmap, 36.0f, 160, 160)
                        } else if (!iconUrl.isBlank()) {
                            tile.loadRemoteIcon(tile.iconView, iconUrl, liveItem, icons, generation)
                        } else {
                            icon.tag = null
                            icon.cornerRadiusPx = 36.0f
                            icon.setImageResource(2131230945)
                        }
                    }
                }
                tile.label.text = liveItem.title
                tile.contentDescription = liveItem.title
                tile.applyArrowVisibility(isSelected)
                // Expansion follows whether the card holds focus right now, and is applied without
                // animation.
                tile.applyFocus(card.hasFocus(), false)
            }
            is AllAppsEntry.Group -> {
                tile.bind(entry.group.name, entry.apps, iconLoader, isFocused, isSelected)
            }
            null -> {
                // A null entry is the system apps folder, built from the screen's system app list
                // under a fixed label.
                tile.bind("系统应用", statusProvider.screen.systemApps, iconLoader, isFocused, isSelected)
            }
        }
        // Listeners are replaced on every bind and receive the adapter and the holder, not the
        // position bound here.
        tile.frame.setOnClickListener(ClickDispatcher(this, 9, holder))
        tile.frame.setOnLongClickListener(LongClickHandler(this, 2, holder))
        tile.frame.setOnFocusChangeListener(FocusHighlightListener(tile, this, holder, 2))
        tile.frame.setOnKeyListener(DpadKeyListener(this, 3, holder))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppTileViewHolder {
        // Every tile shares the adapter's compact flag, fills the full width and has a fixed
        // height of tileHeight.
        val tileView = AppTileView(parent.context, compact).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                tileHeight
            )
        }
        return AppTileViewHolder(tileView)
    }

    override fun onViewRecycled(holder: AppTileViewHolder) {
        // Recycled tiles are collapsed without animation, so a reused view never starts out
        // expanded.
        holder.tile.applyFocus(focused = false, animate = false)
    }

    class AppTileViewHolder(val tile: AppTileView) :
        RecyclerView.ViewHolder(tile)

    companion object {
        fun adapterPositionOrNull(holder: AppTileViewHolder): Int? {
            // This is null while the holder has no adapter position, such as during removal.
            val position = holder.bindingAdapterPosition
            return if (position == RecyclerView.NO_POSITION) null else position
        }
    }
}
