/*
 * Runs one deferred step on a LauncherSettingsScreen, chosen by kind: 0 turns descendant focus
 * off, 1 reruns the refresh runnable, and any other value does the full refresh. The full refresh
 * leaves settings when the launcher is unconfigured and stores the night-mode flag. It then
 * rebuilds the sidebar if its entries changed and falls back to the sidebar when the open detail's
 * entry is gone. Last, it re-themes the shown content panel.
 */
package app.settings

import android.view.Gravity
import android.widget.LinearLayout
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.settings.SettingsContentPanel
import com.sydavex.launcher.ui.settings.SettingsDestination
import com.sydavex.launcher.ui.settings.SettingsSidebar
import platform.time.SystemTimeSyncManager

// LauncherSettingsScreen deferred steps: descendant-focus release,
// refresh-runnable rerun, and the full settings refresh.
public class SettingsRefreshTask(
    private val screen: LauncherSettingsScreen,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                screen.setDescendantFocus(false)
            }
            1 -> {
                // Drop any pending run, then run now if the screen is still in a window.
                val run = screen.refreshRunnable
                // Removing first keeps a queued copy from running a second time after this
                // immediate run.
                screen.removeCallbacks(run)
                // windowToken is null once the screen is detached, so a detached screen only has
                // its pending run dropped.
                if (screen.windowToken != null) {
                    run.run()
                }
            }
            else -> {
                // Posted work can arrive after the screen has left its window; in that case
                // nothing is touched.
                if (!screen.isAttachedToWindow) return

                val preferences = screen.preferences
                // 启动器未配置：交回宿主 Activity。
                if (!preferences.hasSettingsEntry()) {
                    val activity = screen.context as LauncherActivity
                    activity.controller.returnToHome(null)
                    activity.closeSettingsScreen()
                    return
                }

                // The flag is computed from the time-sync-corrected clock, not the raw device
                // clock.
                SettingsFlags.lastFlag = preferences.isNightMode(
                    SystemTimeSyncManager.getCorrectedTimeMillis(),
                )

                // 详情页打开时不指定目标；否则用上次选择，再退回初始目标。
                val destination: SettingsDestination? = if (screen.detailOpen) {
                    null
                } else {
                    screen.apnDestination ?: screen.lastActiveDestination
                }

                // 重建侧栏；条目有变时重挂全部项。
                val sidebar = screen.sidebar
                val entries = SettingsSidebar.MenuItems.loadItems(preferences)
                val current = sidebar.items
                // This uses list equality, so the views are rebuilt only when an entry differs in
                // content or order.
                if (entries != current) {
                    val itemViews = sidebar.itemViews
                    val hadFocus = sidebar.hasFocus() || itemViews.any { it.hasFocus() }
                    val focusedView = itemViews.firstOrNull { it.hasFocus() }
                    // 焦点所在项优先，其次是当前目标，最后是侧栏默认项。
                    val target = focusedView
                        ?.let { current.getOrNull(itemViews.indexOf(it))?.destination }
                        ?: destination
                        ?: sidebar.selectedDestination
                    // current is the sidebar's own list, mutated in place, and itemViews is
                    // rebuilt in the same loop, so view i always shows entry i. The indexOf lookup
                    // above depends on that alignment.
                    current.clear()
                    current.addAll(entries)
                    val container = sidebar.itemContainer
                    container.removeAllViews()
                    itemViews.clear()
                    current.forEachIndexed { index, entry ->
                        val view = sidebar.createItemView(entry, index)
                        itemViews.add(view)
                        // Sizes are raw pixels. Compact items are 64x64, centred and 12 apart;
                        // otherwise rows are full width (-1 is MATCH_PARENT), 86 high and 6 apart.
                        val params = if (sidebar.collapsed) {
                            LinearLayout.LayoutParams(64, 64).apply {
                                gravity = Gravity.CENTER_HORIZONTAL
                                bottomMargin = 12
                            }
                        } else {
                            LinearLayout.LayoutParams(-1, 86).apply {
                                gravity = Gravity.START
                                bottomMargin = 6
                            }
                        }
                        container.addView(view, params)
                    }
                    sidebar.refreshItemStates()
                    // A compact sidebar reselects only if it had focus before the rebuild; a full
                    // sidebar always reselects. For example, with a detail open and nothing
                    // focused, target falls through to selectedDestination.
                    if (hadFocus || !sidebar.collapsed) {
                        sidebar.scrollToDestination(target)
                    }
                } else {
                    sidebar.refreshItemStates()
                    // With unchanged entries, a focused sidebar keeps its own selection, and only
                    // an unfocused full sidebar is moved.
                    if (!sidebar.collapsed && !sidebar.hasFocus()) {
                        sidebar.scrollToDestination(destination ?: sidebar.selectedDestination)
                    }
                }

                if (screen.detailOpen) {
                    val target = screen.openDestination
                    if (target != null && !sidebar.containsDestination(target)) {
                        // 详情页对应的侧栏项已不存在：退回侧栏。
                        screen.collapseToSidebar()
                        return
                    }
                }

                // Only a SettingsContentPanel child is re-themed; any other child, or none, is
                // left alone.
                val panel = screen.contentHost.getChildAt(0) as? SettingsContentPanel
                panel?.applyTheme()
            }
        }
    }

}
