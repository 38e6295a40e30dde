/*
 * Lets the user pick one package to start at boot, with a leading null entry meaning none. Rows
 * are built BATCH_SIZE at a time, and each next batch is posted to the message queue rather than
 * built all at once. loadedCount marks how far through sortedApps rows exist, and the rows index
 * matches the sortedApps index. A row is checked when its package equals the stored boot package,
 * with the null entry standing for an empty string.
 */
package com.sydavex.launcher.ui.settings

import android.content.Context
import android.graphics.Color
import app.dispatch.DispatchRunnable
import app.home.recommend.ClickDispatcher
import app.install.AppOrderComparator
import app.iconloader.IconLoader
import app.launcher.DesktopConfigStore
import app.wallpaper.FileOpener2
import app.settings.PanelActionRunnable
import com.sydavex.launcher.R
import com.sydavex.launcher.domain.AppItem

class BootStartupPanel(
    context: Context,
    apps: List<AppItem>,
    val preferences: DesktopConfigStore,
    val iconLoader: IconLoader,
    val listener: MessageReference
) : SettingsContentPanel(context, "开机启动", "开机自启应用") {
    companion object { private const val BATCH_SIZE = 8 }

    /**
     * The panel's own package is excluded. The null entry goes first, so index 0 is always the
     * no-boot-app row.
     */
    val sortedApps = listOf(null) + (apps.filter { it.packageName != context.packageName }).sortedWith(AppOrderComparator(2))
    val rows = mutableListOf<SettingsRow>()
    var loadedCount = 0
    var scrollPending = false

    init {
        iconLoader.prefetchIcons(sortedApps.filterNotNull())
        post(PanelActionRunnable(this, 0))
    }

    fun loadNextBatch() {
        // For example, with 20 entries the batches cover indices 0–8, 8–16 and 16–20.
        val end = (loadedCount + BATCH_SIZE).coerceAtMost(sortedApps.size)
        for (i in loadedCount until end) {
            val app = sortedApps[i]
            val selected = preferences.getBootStartupPackage() == (app?.packageName ?: "")
            val row = SettingsRow(context).apply {
                setTitle(app?.title ?: "不设置开机启动")
                setChecked(selected, true)
                if (app == null) {
                    setAppIconResource(R.drawable.ic_settings_block, Color.rgb(130, 145, 168))
                } else {
                    val cachedIcon = iconLoader.peekIcon(app)
                    if (cachedIcon != null) { setAppIcon(cachedIcon) } else { setAppIconResource(R.drawable.ic_settings_apps, Color.rgb(130, 145, 168)); iconLoader.loadIconAsync(app, false) { bmp -> if (bmp != null && parent != null) setAppIcon(bmp) } }
                }
                setOnClickListener(ClickDispatcher(this@BootStartupPanel, 13, app))
            }
            rows.add(row)
            addRow(row)
        }
        loadedCount = end
        // Further batches are posted until every entry has a row. After the last batch, any
        // pending scroll runs.
        if (loadedCount < sortedApps.size) { post(PanelActionRunnable(this, 2)) } else if (scrollPending) { scrollToCurrentApp() }
    }

    fun scrollToCurrentApp() {
        if (!scrollPending) return
        // A stored package that is not in the list gives -1, which falls back to row 0.
        val index = sortedApps.indexOfFirst { (it?.packageName ?: "") == preferences.getBootStartupPackage() }
        // The target row may not be built yet. If so, the scroll is retried after more loading, or
        // dropped once all rows exist.
        rows.getOrNull(if (index >= 0) index else 0)?.let { row ->
            scrollPending = false
            post(DispatchRunnable(row, 15, this))
        } ?: run {
            if (loadedCount < sortedApps.size) { post(PanelActionRunnable(this, 1)) } else { scrollPending = false; post(FileOpener2(25, this)) }
        }
    }
}
