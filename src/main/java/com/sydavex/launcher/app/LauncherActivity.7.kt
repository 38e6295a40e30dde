/*
 * Decides whether the home screen should get focus back for a tag or a slot, and which slot
 * indices must be refreshed after app versions change. Both focus checks pass only when no
 * settings screen is open, the controller is on HOME, focus is not outside home and homeScreen
 * exists. They then accept when the target matches the active tag or slot and either already has
 * focus or the focus engine is not ready or is busy. filterSlotsForState compares the stored
 * appItems with the new state's apps, then resolves each slot's bound packages against the changed
 * set.
 */
package com.sydavex.launcher.app

import android.app.Activity
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherSlotIds
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import app.desktop.DesktopSlotItem
import java.util.concurrent.CopyOnWriteArrayList
import app.launcher.callbacks.AppContainer
import launcher.LauncherController
import theme.Themes

class LauncherActivity : Activity() {
    lateinit var container: AppContainer
    lateinit var controller: LauncherController

    var currentState: LauncherState? = null
    var appItems: List<AppItem>? = null
    var homeScreen: HomeScreen? = null
    var allAppsPanel: AllAppsScreen? = null
    var settingsScreen: LauncherSettingsScreen? = null

    /**
     * A null focusedSlot or activeTag matches any slot or tag in the focus checks.
     */
    var focusedSlot: Int? = null
    var activeTag: String? = null
    val pendingKeyCodes = CopyOnWriteArrayList<Int>()

    val backPressHandler = UiUpdateTask()

    /**
     * The tag is first resolved through resolveFocusKey, and the raw tag is tried only when the
     * resolved key has no entry. For example, with activeTag "a" and tag "a", a view without focus
     * still restores when the engine is busy, because valid is then false.
     */
    fun shouldRestoreFocus(tag: String): Boolean {
        if (settingsScreen != null) return false
        if (controller.uiState.screen != LauncherScreen.HOME) return false
        if (hasFocusOutsideHome()) return false
        val home = homeScreen ?: return false
        val key = home.resolveFocusKey(tag)
        val safe = home.focusEngine.findEntry(key)
        val view = safe?.view
            ?: home.focusEngine.findEntry(tag)?.view
        // This is false when neither lookup finds an entry, so restoring then depends only on the
        // engine being not ready or busy.
        val hasFocus = view?.let { it.hasFocus() || home.findFocus() === it } == true
        val valid = home.isFocusReady() && !home.isFocusBusy()
        val activeMatches = activeTag == null || activeTag == tag || activeTag == key
        val restore = activeMatches && (hasFocus || !valid)
        if (Logger.isLoggable(2)) {
            // The verbose message is only evaluated here; it is not written anywhere.
            runCatching {
                "download-focus decide key=$tag resolved=$key origin=$hasFocus valid=$valid " +
                    "latest=$activeMatches restore=$restore"
            }.getOrElse { "<log message evaluation failed: ${it.message}>" }
        }
        return restore
    }

    /**
     * This uses the same gates as shouldRestoreFocus. For example, with focusedSlot 3 and slot 3
     * not contained while the engine is ready and idle, the result is false.
     */
    fun isSlotFocusable(slot: Int): Boolean {
        if (settingsScreen != null) return false
        if (controller.uiState.screen != LauncherScreen.HOME) return false
        if (hasFocusOutsideHome()) return false
        val home = homeScreen ?: return false
        val focusedOk = focusedSlot == null || focusedSlot == slot
        val valid = home.isFocusReady() && !home.isFocusBusy()
        val contained = home.containsSlot(slot)
        return focusedOk && (contained || !valid)
    }

    fun filterSlotsForState(state: LauncherState): Set<Int> {
        val oldItems = appItems
        val oldEmpty = oldItems.isNullOrEmpty()
        val items = oldItems ?: emptyList()
        val oldVersions = items.associateBy({ it.packageName }, { it.versionCode to it.versionName })
        val newVersions = state.apps.associateBy({ it.packageName }, { it.versionCode to it.versionName })
        // A package counts as changed when it was added, removed or had a different versionCode or
        // versionName. If a list repeats a packageName, associateBy keeps the last entry.
        val changed = (oldVersions.keys + newVersions.keys)
            .filter { pkg -> oldVersions[pkg] != newVersions[pkg] }
            .toSet()
        // With no version change, no slot is scanned.
        if (changed.isEmpty()) return emptySet()

        val theme = state.desktopState.themeId
        val desktop = state.desktopState.desktopId
        // Indices may repeat across these ranges, and the final toSet removes the duplicates.
        val indices = (0..6).toList() + LauncherSlotIds.weatherAppSlots + LauncherSlotIds.MINIMAL_TOP_SLOTS +
            LauncherSlotIds.MINIMAL_MID_SLOTS + LauncherSlotIds.MINIMAL_DOCK_SLOTS + LauncherSlotIds.LINGDONG_MATRIX_SLOTS
        // The live state's slot map wins over the stored preferences.
        fun findBinding(index: Int, prefix: String): DesktopSlotItem? {
            val key = "$prefix$index"
            return state.desktopState.slotItems[key]
                ?: container.preferences.slotItem(key)
        }
        return indices.filter { index ->
            val targeted = container.preferences.slotPackage(index, theme)
            // The offset applies only when the index lies in MINIMAL_TOP_SLOTS. If 203 is in that
            // range, top is 3 and the lookup key is minimal_top_3. mid and dock work the same way.
            val top = ({ slot: Int ->
                slot
                    .takeIf { index in LauncherSlotIds.MINIMAL_TOP_SLOTS }
            })(index - 200)
            val mid = ({ slot: Int ->
                slot
                    .takeIf { index in LauncherSlotIds.MINIMAL_MID_SLOTS }
            })(index - 210)
            val dock = ({ slot: Int ->
                slot
                    .takeIf { index in LauncherSlotIds.MINIMAL_DOCK_SLOTS }
            })(index - 220)
            val recommended = LauncherSlotIds.weatherAppIndex(index)
            val lingdong = Themes.isLingdongTheme(container.preferences, theme, desktop)
            // Lingdong themes read only home_slot_ keys; other themes try the lookups in this
            // order and use the first non-null binding.
            val binding = if (lingdong) {
                findBinding(index, "home_slot_")
            } else {
                top?.let { findBinding(it, "minimal_top_") }
                    ?: mid?.let { findBinding(it, "minimal_mid_") }
                    ?: dock?.let { findBinding(it, "minimal_dock_") ?: findBinding(it, "shortcut_") }
                    ?: recommended?.let { findBinding(it, "home_recommend_app_") }
                    ?: state.desktopState.slotItems["shortcut_$index"]
                    ?: state.desktopState.slotItems["home_slot_$index"]
                    ?: container.preferences.slotItem("shortcut_$index")
                    ?: container.preferences.slotItem("home_slot_$index")
            }
            // Shortcuts are matched by position, and an index past the list gives null.
            val shortcut = state.shortcuts.getOrNull(index)
            val candidates = listOfNotNull(
                targeted,
                binding?.packageName?.takeIf { it.isNotBlank() },
            ) + shortcut?.packageCandidates.orEmpty()
            if (candidates.isEmpty() || candidates.none { it in changed }) return@filter false
            // When old items existed, every affected slot is returned; the checks below run only
            // when the old list was null or empty.
            if (!oldEmpty) return@filter true
            // A locked binding forces the default strategy whatever slotMode says.
            val strategy = if (binding?.lockedOrCmsLocked == true) "default" else container.preferences.slotMode(index, theme)
            if (strategy == "empty") return@filter false
            if (strategy == "custom") {
                // A custom slot is kept when its targeted package is blank or missing from the new
                // apps.
                return@filter lingdong || targeted.isNullOrBlank() || targeted !in newVersions
            }
            if (lingdong) return@filter true
            val hasImage = listOfNotNull(
                shortcut?.localImagePath,
                shortcut?.iconUrl,
                binding?.localIconPath,
                binding?.localImagePath,
                binding?.icon,
                binding?.image,
            ).any { it.isNotBlank() }
            // A label counts only if it is neither one of these fixed placeholder texts nor
            // matches the pattern with optional trailing whitespace and digits.
            val hasLabel = listOfNotNull(
                binding?.title,
                binding?.targetApp,
                shortcut?.label,
            ).any { label ->
                label.isNotBlank() && label.trim().let { name ->
                    name != "添加应用" && name != "快捷应用" &&
                        name != "添加应用" && !Regex("^快捷应用\\s*\\d*$").matches(name)
                }
            }
            // A slot is kept when it lacks either an image or a real label.
            !hasImage || !hasLabel
        }.toSet()
    }

}
