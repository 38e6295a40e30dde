/*
 * Hosts the launcher home screen and handles its events. HomeCallbacks receives slot menu
 * requests, focus changes and launches of apps that are not installed from HomeScreen, and routes
 * them to the LauncherController, ShortcutEditor and AppContainer held in fields. The controller's
 * state is the shared source for shortcuts, desktop template data and the focused key. The config
 * store overrides that state whenever it has an entry for a slot. A static instance lets other
 * code reach the running activity, filtered by a liveness check.
 */
package com.sydavex.launcher.app

import analytics.Analytics
import android.app.Activity
import android.view.View
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.LauncherSlotIds
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.domain.TopTool
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.ui.home.HomeScreen
import download.DownloadCatalog
import download.DownloadPrompt
import app.launcher.callbacks.AppContainer
import launcher.LauncherController
import launcher.ShortcutEditor
import lifecycle.ActivityGuards
import menu.ActionMenu
import menu.MenuAction
import template.DesktopTemplates

class LauncherActivity : Activity() {

    /**
     * These must be assigned before any HomeCallbacks handler runs, because every handler reads
     * them directly; reading one earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
    lateinit var controller: LauncherController
    lateinit var shortcuts: ShortcutEditor
    var homeScreen: HomeScreen? = null
    /**
     * Top-tool selection state; onFocusChanged clears all three whenever focus moves to a home
     * key.
     */
    var selectedTopTool: TopTool? = null
    var selectedTopToolKey: String? = null
    /**
     * Last key chosen by onHomeSlotFocus, including derived keys such as home_all_apps.
     */
    var lastHomeFocusKey: String? = null
    var topToolFocused = false

    // Slot whose focus should be restored instead of the requested one, if set.
    var pendingFocusSlot: Int? = null

    companion object {
        /**
         * Volatile so a reader on another thread sees the latest assignment; current() and
         * isActive() copy it into a local first, so the null check and the use see the same
         * object.
         */
        @Volatile
        @JvmField
        var instance: LauncherActivity? = null

        fun current(): LauncherActivity? {
            val activity = instance
            return if (activity == null || !ActivityGuards.isAlive(activity)) null else activity
        }

        /**
         * True only when an instance exists, passes the liveness guard and isInForeground is set;
         * any missing condition yields false.
         */
        fun isActive(): Boolean {
            val activity = instance
            if (activity != null) {
                if (ActivityGuards.isAlive(activity) && isInForeground) {
                    return true
                }
            }
            return false
        }
    }

    inner class HomeCallbacks : HomeScreen.Listener {

        /**
         * Builds and shows the long-press menu for a home slot. Slots whose shortcut opens all
         * apps, and locked slots, get no menu. An empty-mode slot with nothing to restore goes
         * straight to the app picker.
         */
        override fun onSlotMenuRequested(slot: Int, item: AppItem?, anchor: View) {
            val activity = this@LauncherActivity
            val shortcut = activity.controller.state.shortcuts.getOrNull(slot)
            if (shortcut != null && shortcut.opensAllApps) {
                return
            }
            val shortcuts = activity.shortcuts
            val controller = shortcuts.controller
            val state = controller.state
            val slotShortcut = state.shortcuts.getOrNull(slot)
            if (slotShortcut != null && slotShortcut.opensAllApps) {
                return
            }
            val ids = LauncherSlotIds
            // Minimal-layout slots map to a zero-based index by subtracting their range base; for
            // example, if slot 212 is in MINIMAL_MID_SLOTS, relativeIndex is 2 and the key becomes
            // minimal_mid_2. Any other slot yields null for both values.
            val relativeIndex: Int? = when (slot) {
                in ids.MINIMAL_TOP_SLOTS -> slot - 200
                in ids.MINIMAL_MID_SLOTS -> slot - 210
                in ids.MINIMAL_DOCK_SLOTS -> slot - 220
                else -> null
            }
            val minimalKey: String? = when (slot) {
                in ids.MINIMAL_TOP_SLOTS -> "minimal_top_$relativeIndex"
                in ids.MINIMAL_MID_SLOTS -> "minimal_mid_$relativeIndex"
                in ids.MINIMAL_DOCK_SLOTS -> "minimal_dock_$relativeIndex"
                else -> null
            }
            val recommendIndex = ids.weatherAppIndex(slot)
            val templateId = state.desktopState.templateId
            val layoutVariant = state.desktopState.layoutVariant
            val container = shortcuts.container
            val usesSlotKeys = DesktopTemplates.usesSlotKeys(container.configStore, templateId, layoutVariant)
            val configStore = container.configStore
            // A minimal-layout entry, when one is found, takes precedence over the generic slot
            // lookup below.
            val minimalItem = if (minimalKey != null) {
                configStore.findSlotItem(minimalKey) ?: state.desktopState.slotItems[minimalKey]
            } else {
                null
            }
            // Stored config wins over the desktop state; the keys are tried from most to least specific.
            val slotItem = if (usesSlotKeys) {
                configStore.findSlotItem("home_slot_$slot") ?: state.desktopState.slotItems["home_slot_$slot"]
            } else {
                (if (relativeIndex != null) {
                    configStore.findSlotItem("shortcut_$relativeIndex")
                        ?: state.desktopState.slotItems["shortcut_$relativeIndex"]
                        ?: configStore.findSlotItem("home_slot_$relativeIndex")
                        ?: state.desktopState.slotItems["home_slot_$relativeIndex"]
                } else {
                    null
                })
                    ?: configStore.findSlotItem("shortcut_$slot")
                    ?: configStore.findSlotItem("home_slot_$slot")
                    ?: (if (recommendIndex != null) configStore.findSlotItem("home_recommend_app_$recommendIndex") else null)
                    ?: (if (slot in ids.MINIMAL_DOCK_SLOTS) configStore.findSlotItem("shortcut_${slot - 220}") else null)
                    ?: state.desktopState.slotItems["shortcut_$slot"]
                    ?: state.desktopState.slotItems["home_slot_$slot"]
                    ?: (if (recommendIndex != null) state.desktopState.slotItems["home_recommend_app_$recommendIndex"] else null)
            }
            val slotConfig = minimalItem ?: slotItem
            // Locked slots show no menu at all, not even the replace action.
            if (slotConfig != null && slotConfig.isLocked()) {
                return
            }
            val slotMode = configStore.slotMode(slot, templateId)
            val isEmptyMode = slotMode == "empty"
            val isCustomMode = slotMode == "custom"
            // Whether the slot has a default app that can be restored.
            val hasDefault = if (slotConfig == null || !SubScreenModes.isAllAppsJump(slotConfig.actionType, slotConfig.actionTarget)) {
                // An all-apps jump always counts as restorable. Otherwise, any non-blank target,
                // package or class counts, and failing those, a label that survives cleanLabel.
                // For example, a blank package with title "Video" gives true, while no config at
                // all gives false.
                if (slotConfig != null) {
                    if (!slotConfig.actionTarget.isBlank() || !slotConfig.packageName.isBlank() || !slotConfig.className.isBlank()) {
                        true
                    } else {
                        cleanLabel(slotConfig.title) != null || cleanLabel(slotConfig.label) != null
                    }
                } else {
                    false
                }
            } else {
                true
            }
            // With nothing assigned and nothing to restore, a menu could only offer replacement,
            // so the picker opens directly.
            if (isEmptyMode && !hasDefault) {
                shortcuts.pickAppForSlot(activity, slot)
                return
            }
            val customLabel = configStore.customLabel(slot, templateId)?.trim()?.takeUnless { it.isBlank() }
            val shortcutLabel = cleanLabel(state.shortcuts.getOrNull(slot)?.label)
            val configLabel = cleanLabel(slotConfig?.label) ?: cleanLabel(slotConfig?.title)
            // Label fallback order is the item's own title, then the custom label, the shortcut
            // label, and the config label or title, ending at a fixed default string; cleanLabel
            // filters out placeholders.
            val displayLabel = item?.title?.trim()?.takeUnless { it.isBlank() }
                ?: customLabel
                ?: shortcutLabel
                ?: configLabel
                ?: "\u5e94\u7528"
            val actions = ArrayList<MenuAction>()
            // Empty mode offers restore (when possible) then replace. Other modes offer replace,
            // optional moves and remove, plus restore only in custom mode with a default.
            if (isEmptyMode) {
                if (hasDefault) {
                    actions.add(MenuAction("\u6062\u590d\u9ed8\u8ba4\u5e94\u7528") { shortcuts.restoreDefault(slot) })
                }
                actions.add(MenuAction("\u66ff\u6362\u5e94\u7528") { shortcuts.pickAppForSlot(activity, slot) })
            } else {
                actions.add(MenuAction("\u66ff\u6362\u5e94\u7528") { shortcuts.pickAppForSlot(activity, slot) })
                if (slot in ids.LINGDONG_MATRIX_SLOTS) {
                    // A move is offered only toward a neighbour that has a package in the config
                    // store. The left neighbour is checked only for slots above 300, so slot 301
                    // checks 300 while slot 300 gets no left move.
                    val leftPackage = if (slot > 300) configStore.slotPackage(slot - 1, templateId) else null
                    val rightPackage = configStore.slotPackage(slot + 1, templateId)
                    if (leftPackage != null) {
                        actions.add(MenuAction("\u5411\u5de6\u79fb\u52a8") { shortcuts.moveLeft(slot) })
                    }
                    if (rightPackage != null) {
                        actions.add(MenuAction("\u5411\u53f3\u79fb\u52a8") { shortcuts.moveRight(slot) })
                    }
                }
                actions.add(MenuAction("\u79fb\u9664") { shortcuts.remove(slot, displayLabel) })
                if (isCustomMode && hasDefault) {
                    actions.add(MenuAction("\u6062\u590d\u9ed8\u8ba4\u5e94\u7528") { shortcuts.restoreDefault(slot) })
                }
            }
            val slotKey = controller.slotKey(slot)
            // When the menu closes, focus returns to the controller's focused key, falling back to
            // the slot's own key when that is blank or null.
            val focusKey = controller.state.focusedKey?.takeUnless { it.isBlank() } ?: slotKey
            ActionMenu(activity, anchor, actions) { shortcuts.restoreFocus(anchor, activity, focusKey) }.show()
        }

        /**
         * Tries the app opener first. Only when that fails does it offer a download from the
         * catalog, or show a resource message when the catalog has no non-blank URL. A missing
         * catalog size is passed as 0.
         */
        override fun onAppNotInstalled(app: AppItem) {
            val activity = this@LauncherActivity
            if (activity.container.appOpener().tryOpen(app)) {
                return
            }
            val entry = DownloadCatalog.find(app.packageName)
            val url = entry?.url ?: ""
            if (url.isNotBlank()) {
                val size = entry?.size ?: 0L
                val focusKey = activity.controller.state.focusedKey ?: ""
                val request = DownloadPrompt.Request(
                    app.packageName, app.title, url, size, AppDownloadSurface.BACKGROUND,
                    focusKey
                )
                DownloadPrompt.show(this@LauncherActivity, request)
            } else {
                val message = activity.getString(2131755038)
                showMessage(message)
            }
        }

        fun onFocusChanged(key: String) {
            val activity = this@LauncherActivity
            activity.selectedTopTool = null
            activity.selectedTopToolKey = null
            activity.topToolFocused = false
            // The key is stored before rendering, so a rerender triggered by rerenderOnFocus
            // already sees the new focus.
            activity.controller.setFocusedKey(key)
            val state = activity.controller.state
            if (state.desktopState.rerenderOnFocus) {
                renderState(state)
            }
            Analytics.tracker.track("focus_change", mapOf("focus_key" to key))
        }

        /**
         * Records and forwards home-slot focus unless the sub-screen mode is disabled. With no key
         * given, slot 6 maps to home_all_apps when its shortcut opens all apps and to home_slot_6
         * otherwise. Other slots are clamped to 0..5, so slot 9 becomes home_slot_5 and -1 becomes
         * home_slot_0.
         */
        fun onHomeSlotFocus(slot: Int, userInitiated: Boolean, animate: Boolean, key: String?) {
            val activity = this@LauncherActivity
            val state = activity.controller.state
            val desktopState = state.desktopState
            if (SubScreenModes.isDisabled(desktopState.subScreenMode)) {
                return
            }
            var focusKey = key
            if (focusKey == null) {
                focusKey = if (slot == 6) {
                    val shortcut = state.shortcuts.getOrNull(6)
                    if (shortcut != null && shortcut.opensAllApps) {
                        "home_all_apps"
                    } else {
                        "home_slot_6"
                    }
                } else {
                    "home_slot_" + slot.coerceIn(0, 5)
                }
            }
            activity.lastHomeFocusKey = focusKey
            activity.controller.focusHomeSlot(slot, userInitiated, animate, focusKey)
        }

        fun onSlotVisible(slot: Int) {
            // Delegates to prepareSlotFocus, so a slot that becomes visible is readied for focus
            // the same way as in a post-download restore.
            prepareSlotFocus(slot)
        }

        /**
         * Restores home focus after a download prompt, with pendingFocusSlot overriding the
         * requested slot. A focusable target is focused at once. Otherwise focus is left alone
         * when the screen still holds valid focus, or when shouldRestoreFocus declines and focus
         * is not lost. Only then is the slot prepared and its key written to the controller before
         * focusing, so state and view agree.
         */
        fun restoreFocusAfterDownload(slot: Int) {
            val activity = this@LauncherActivity
            val home = activity.homeScreen ?: return
            val target = activity.pendingFocusSlot ?: slot
            if (home.canFocusSlot(target)) {
                home.focusSlot(target)
                return
            }
            if (home.hasValidFocus() && !home.isFocusLost()) {
                Logger.i("download-focus screen already has valid focus, skipping restore slot=$slot")
                return
            }
            if (!activity.shouldRestoreFocus(slot) && !home.isFocusLost()) {
                return
            }
            activity.prepareSlotFocus(target)
            val controller = activity.controller
            controller.setFocusedKey(controller.slotKey(target))
            home.focusSlot(target)
        }

        // Returns the trimmed label, or null when it is blank or a placeholder such as "添加应用" or "快捷应用 3".
        private fun cleanLabel(text: String?): String? {
            val trimmed = text?.trim() ?: return null
            // The regex drops the numbered placeholder form with optional whitespace and any digit
            // suffix, so both spaced and unspaced numbered variants become null.
            if (trimmed.isBlank()
                || trimmed == "\u6dfb\u52a0\u5e94\u7528"
                || trimmed == "\u5feb\u6377\u5e94\u7528"
                || Regex("^\u5feb\u6377\u5e94\u7528\\s*\\d*$").matches(trimmed)
            ) {
                return null
            }
            return trimmed
        }
    }
}
