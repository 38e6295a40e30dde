/*
 * Handles all-apps tile events, chosen by kind. A click (kind 1) records focus, then opens an app
 * with version and link data, a group dialog, or the system-apps dialog. Kind 0 returns four
 * movement flags for a tile. Other kinds track focus and debounce the pending dispatch.
 */
package app.dialog

import app.home.recommend.SwitchLambda
import app.install.AppDownloadCoordinator
import app.install.SlotAppOpener
import app.install.SlotBinder
import app.launcher.callbacks.AllAppsAction
import app.launcher.callbacks.LauncherResultCallback
import app.packages.PackageInfoCache
import com.sydavex.launcher.domain.AllAppsEntry
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.apps.AllAppsScreen.ContentMode
import com.sydavex.launcher.ui.focus.FocusListenerRegistry

/** Tile callbacks: 0 computes the movable directions, 1 handles a click, others a focus change. */
class TileEventHandler(
    private val kind: Int,
    private val receiver: AllAppsScreen,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (kind) {
        1 -> {
            val pos = (p1 as Number).toInt()
            receiver.run {
                // While editing, a click only clears pending state and opens nothing.
                if (editing) {
                    clearPending()
                } else {
                    // Focus is saved both on the screen and in desktopConfig for the current
                    // focusZone, so a later reset can return to this tile.
                    focusedTile = pos
                    desktopConfig.setFocusPosition(pos, focusZone)
                    contentMode = ContentMode.TILE
                    when (val entry = allEntries.getOrNull(pos)) {
                        is AllAppsEntry.App -> {
                            val item = entry.app
                            val pkg = item.packageName
                            val installed = PackageInfoCache.isPackageInstalled(context, pkg)
                            // For an installed package, the installed copy matched by package name
                            // is kept for the fallback placement. If it is not installed,
                            // detailItem is null and the entry's own item is used.
                            val detailItem = if (installed) {
                                installedApps.firstOrNull { it.packageName == pkg } ?: item
                            } else null
                            val remote = AppDownloadCoordinator.getInstallableRemoteInfo(pkg)
                            val downloadInfo = AppDownloadCoordinator.getRemoteInfo(pkg)
                            // The version is the larger of the remote installable version and the
                            // entry's own version, which counts only when the app is not
                            // installed. With remote 5 and local 7, an uninstalled app gives 7 and
                            // an installed one gives 5.
                            val version = maxOf(
                                remote?.versionCode ?: 0L,
                                if (installed) 0L else item.versionCode,
                            )
                            val versionLabel = remote?.versionName.orEmpty()
                            // The link comes from the installable remote info. If that is blank,
                            // an uninstalled app falls back to the general remote download URL and
                            // an installed app keeps an empty link.
                            val link = remote?.downloadUrl.orEmpty().ifBlank {
                                if (installed) "" else downloadInfo?.downloadUrl.orEmpty()
                            }
                            val surface = AppDownloadSurface.ALL_APPS
                            val launchProbeContext = context
                            val launchState = SlotBinder.resolveOpenState(
                                launchProbeContext,
                                pkg,
                                version,
                                versionLabel,
                                link,
                                surface,
                                pkg,
                            )
                            // In homeOnly mode the click places the app in homeSlot instead of
                            // opening it.
                            if (homeOnly) {
                                homeSlot.placeApp(item)
                            } else {
                                val openContext = context
                                // The two trailing callbacks mark this tile as focused and refresh
                                // the entries.
                                val opened = SlotAppOpener.openSlotApp(
                                    openContext,
                                    pkg,
                                    item.title,
                                    link,
                                    version,
                                    surface,
                                    pkg,
                                    state = launchState,
                                    remoteVersionName = versionLabel,
                                    rememberFocus = { ScreenDeferredAction(pos, 0, receiver)() },
                                    restoreFocus = { ScreenSupplierAction(1, receiver)() },
                                )
                                // If opening reports false, the app is placed in homeSlot instead,
                                // preferring the installed copy.
                                if (!opened) homeSlot.placeApp(detailItem ?: item)
                            }
                        }
                        is AllAppsEntry.Group -> {
                            val group = entry.group
                            // Any open group dialog is dismissed before the new one replaces it in
                            // groupDialog.
                            groupDialog?.dismiss()
                            AppGroupDialog(
                                context,
                                group,
                                installedApps,
                                iconLoader,
                                centered,
                                AppItemCallback(0, receiver),
                                LauncherResultCallback(receiver, 5, group),
                                SwitchLambda(receiver, 3, group),
                                AppEntryCallback(1, receiver),
                                AllAppsAction(pos, 2, receiver, group),
                                ScreenDeferredAction(pos, 2, receiver),
                                false,
                            ).also { groupDialog = it }.show()
                        }
                        else -> if (entry == null && systemApps.isNotEmpty()) {
                            // A position with no entry opens the system-apps dialog, but only when
                            // there are system apps. Its dismiss action clears groupDialog and
                            // scrolls back to this position.
                            groupDialog?.dismiss()
                            AppGroupDialog(
                                context,
                                null,
                                systemApps,
                                iconLoader,
                                centered,
                                AppItemCallback(1, receiver),
                                onDismiss = DialogDismissAction(receiver, pos, 1),
                                systemOnly = true,
                                title = "系统应用",
                                systemAppsList = systemApps,
                            ).also { groupDialog = it }.show()
                        }
                    }
                }
            }
            Unit
        }
        0 -> {
            val pos = (p1 as Number).toInt()
            receiver.run {
                val total = allEntries.size
                val bannerInt = bannerCount.coerceAtLeast(0)
                // There are no moves when there is at most one entry, the position is out of
                // range, there are zero columns, or the tile is a banner.
                if (total <= 1 || pos !in 0 until total || columns <= 0) {
                    booleanArrayOf(false, false, false, false)
                } else if (pos < bannerInt) {
                    booleanArrayOf(false, false, false, false)
                } else {
                    val last = total - 1
                    // With 10 entries, 2 banners and 4 columns, position 5 gives false, true,
                    // true, true. Position 1 is a banner, 5 comes before the last row's start at
                    // 8, 5 is past 2, and 5 is before 9.
                    booleanArrayOf(
                        pos - columns >= bannerInt,
                        pos < (last / columns) * columns,
                        pos > bannerInt,
                        pos < last,
                    )
                }
            }
        }
        else -> {
            val pos = (p1 as Number).toInt()
            receiver.run {
                contentMode = ContentMode.TILE
                // The column stays within 0..6 whatever the column count.
                focusColumn = (pos % columns).coerceIn(0, 6)
                // While suppressFocus is set, a focus change only updates the mode and the column.
                if (!suppressFocus) {
                    focusedTile = pos
                    // Removing the callback before posting it again restarts the 320 ms delay, so
                    // only the last focus change in a quick run triggers the dispatch.
                    val deferred = pendingDispatch
                    removeCallbacks(deferred)
                    postDelayed(deferred, 320L)
                    // findTileAt is consulted only when the focus registry is disabled and the
                    // tile is not visible.
                    if (!FocusListenerRegistry.enabled && !isTileVisible(pos)) {
                        findTileAt(pos)?.requestVisibleRect()
                    }
                }
            }
            Unit
        }
    }
}
