/*
 * Keeps one LauncherState in step with the installed apps, the desktop configuration and the
 * per-template shortcut settings in DesktopConfigStore. Every public action copies the current
 * state, raises its revision, assigns it, then hands it to stateListener on the calling thread.
 * Home shortcuts are always rebuilt from scratch by buildShortcuts, which merges each desktop slot
 * with the stored shortcut mode, package and title. slotKeyAt turns slot indexes into the focus
 * keys that the focus and swap actions put into the state. App loading runs on a single-thread
 * executor, guarded by the loading and reloadPending flags.
 */
package app.launcher.callbacks

import android.os.Handler
import android.view.KeyEvent
import android.os.Looper
import android.view.KeyEvent
import app.background.BackgroundTask
import app.desktop.DesktopHost
import app.desktop.DesktopSlotItem
import app.desktop.DesktopState
import app.home.recommend.MainThreadTask
import app.home.recommend.MultiActionLambda
import app.install.AppDownloadCoordinator
import app.launcher.AppRepository
import app.launcher.DesktopConfigStore
import app.launcher.theme.ThemePresets
import app.platform.AppHelpers
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.HomeShortcut
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherSlotIds
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.domain.TopTool
import com.sydavex.launcher.ui.home.HomeTopBar
import java.util.concurrent.Executors

/**
 * Construction reads both repositories synchronously, so it blocks whichever thread builds the
 * controller.
 */
class LauncherController internal constructor(
    internal val repository: AppRepository,
    val preferences: DesktopConfigStore,
    val desktopRepository: DesktopHost
) {

    /**
     * Bound to the main looper, so tasks posted here run on the UI thread whatever thread posts
     * them.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A single worker thread, so submitted background tasks run one at a time in the order they
     * were queued.
     */
    val executor = Executors.newSingleThreadExecutor()

    /**
     * Volatile because it is read by refreshApps and may be written from another thread.
     */
    @Volatile
    var destroyed = false

    /**
     * Called synchronously with each new state by the methods that raise the revision;
     * setFocusedKey does not call it.
     */
    var stateListener: ((LauncherState) -> Unit)? = null

    var state: LauncherState

    /**
     * True from the moment refreshApps queues a load; while it is set, further refresh calls do
     * not queue another task.
     */
    internal var loading = false

    /**
     * Records that a refresh was asked for while a load was still running.
     */
    internal var reloadPending = false

    val desktopObserver = MultiActionLambda(2, this)

    init {
        val desktopState = desktopRepository.rootConfig
        val apps = repository.loadSnapshot()
        state = LauncherState(
            apps = apps,
            shortcuts = buildShortcuts(desktopState, apps),
            desktopState = desktopState
        )
        // Registration comes after state is assigned, so the observer never runs before state
        // exists.
        desktopRepository.addListener(desktopObserver)
    }

    /**
     * Adopts desktopRepository.rootConfig as the new desktop state and rebuilds the shortcuts from
     * it. The focus key depends on the target screen: HOME focuses the THEME tool of the new
     * config; any other screen remaps a focused "home_top_" key to the SETTINGS tool (on SETTINGS)
     * or the THEME tool. In every case it falls back to focusedKey when the config has no such
     * tool.
     */
    fun switchTemplate(newTemplateId: String, returnToScreen: LauncherScreen, focusedKey: String?) {
        val config = desktopRepository.rootConfig
        val key = if (returnToScreen === LauncherScreen.HOME)
            HomeTopBar.findToolKey(config, TopTool.THEME) ?: focusedKey 
        else if (focusedKey != null && focusedKey.startsWith("home_top_")) {
            val findToolKey = if (returnToScreen === LauncherScreen.SETTINGS) 
                TopTool.SETTINGS 
            else 
                TopTool.THEME
            HomeTopBar.findToolKey(config, findToolKey) ?: focusedKey
        } else
            focusedKey
        // pickerSlot is cleared and the revision is raised, so the listener always sees a new state
        // even when nothing else changed.
        val newState = state.copy(
            screen = returnToScreen, 
            shortcuts = buildShortcuts(config, state.apps), 
            desktopState = config, 
            focusedKey = key, 
            pickerSlot = null,
            revision = state.revision + 1L
        )
        state = newState
        stateListener?.invoke(newState)
    }

    /**
     * Saves the slot's focus key as the home focus, then returns to HOME, which also rebuilds the
     * shortcuts from the saved preferences.
     */
    fun focusSlot(index: Int) {
        val slotKeyAt = slotKeyAt(index)
        preferences.focusHome = slotKeyAt
        returnToHome(slotKeyAt)
    }

    /**
     * The shortcut is stored under the active template, so each template keeps its own slot
     * assignments.
     */
    fun placeAppInSlot(index: Int, app: AppItem) {
        val id = state.desktopState.activeTemplateId
        preferences.setShortcut(index, app.packageName, app.title, id)
        focusSlot(index)
        // MainThreadTask is posted 120 ms later on the main thread, after the HOME state has
        // already gone to the listener.
        mainHandler.postDelayed(MainThreadTask(index, app), 120)
    }

    /**
     * Does nothing once destroyed is set.
     */
    fun refreshApps() {
        if (destroyed) return
        if (loading) {
            reloadPending = true
            return
        }
        loading = true
        if (Logger.isLoggable(1)) {
            runCatching { "LauncherController.refreshApps -> start loading" }
                .getOrElse { "<log message evaluation failed: ${it.message}>" }
        }
        // The loading state is only published while the app list is empty, so a refresh over an
        // existing list does not announce a loading state.
        if (state.apps.isEmpty()) {
            val newState = state.copy(loading = true, revision = state.revision + 1L)
            state = newState
            stateListener?.invoke(newState)
        }
        // The load itself runs on the executor thread, not the caller's.
        executor.execute(BackgroundTask(13, this))
    }

    /**
     * Changes the focus without raising the revision or calling the listener, so observers only
     * see it with the next published state.
     */
    fun setFocusedKey(key: String) {
        state = state.copy(focusedKey = key)
    }

    fun swapSlots(from: Int, offset: Int) {
        val id = state.desktopState.activeTemplateId
        // The target slot is given relative to the source slot.
        val to = from + offset
        // A swap is allowed only when both slots are in MINIMAL_DOCK_SLOTS or both are in
        // LINGDONG_MATRIX_SLOTS; a pair that crosses ranges or falls outside both is ignored.
        if ((from !in LauncherSlotIds.MINIMAL_DOCK_SLOTS
                        || to !in LauncherSlotIds.MINIMAL_DOCK_SLOTS) && (from !in LauncherSlotIds.LINGDONG_MATRIX_SLOTS
                        || to !in LauncherSlotIds.LINGDONG_MATRIX_SLOTS)
        ) return
        // Both slots must already hold a stored package; otherwise the method returns before
        // writing anything, so a half-done swap cannot occur.
        val shortcutPackage = preferences.getShortcutPackage(from, id) 
                ?: return
        val shortcutPackage2 = preferences.getShortcutPackage(to, id) 
                ?: return
        val shortcutTitle = preferences.getShortcutTitle(from, id) ?: ""
        val shortcutTitle2 = preferences.getShortcutTitle(to, id) ?: ""
        // A missing title is written back as an empty string while the packages trade places;
        // focus then follows the app to its new slot.
        preferences.setShortcut(from, shortcutPackage2, shortcutTitle2, id)
        preferences.setShortcut(to, shortcutPackage, shortcutTitle, id)
        focusSlot(to)
    }

    /**
     * Turns a slot index into a focus key. Each fixed range gives its prefix plus the index minus
     * that range's base, so 300 + n becomes "home_slot_n".
     */
    fun slotKeyAt(index: Int): String {
        if (index in LauncherSlotIds.LINGDONG_MATRIX_SLOTS)
            return "home_slot_" + (index - 300)
        if (index in LauncherSlotIds.MINIMAL_TOP_SLOTS)
            return "minimal_top_" + (index - 200)
        if (index in LauncherSlotIds.MINIMAL_MID_SLOTS)
            return "minimal_mid_" + (index - 210)
        if (index in LauncherSlotIds.MINIMAL_DOCK_SLOTS)
            return "minimal_dock_" + (index - 220)
        if (LauncherSlotIds.weatherAppIndex(index) != null)
            return "home_recommend_app_" + LauncherSlotIds.weatherAppIndex(index)
        // A blank template id in the state is replaced by the one stored in preferences.
        val id = state.desktopState.activeTemplateId
        val activeTemplateId = 
                if (id.isBlank()) 
                    preferences.getActiveTemplateId() 
                else 
                    id
        // Limits home slots to the theme's shortcutCount, kept at least 0. With a count of 7,
        // index 9 clamps to 6; with a count of 0 every index maps to 0.
        val max = maxOf(
            ThemePresets.getThemeOrDefault(activeTemplateId).shortcutCount - 1, 
            0
        )
        val clamp = index.coerceIn(0, max)
        // The last slot may be used as the "all apps" entry.
        if (state.shortcuts.getOrNull(clamp)?.opensAllApps == true && clamp == max)
            return "home_all_apps"
        return "home_slot_$clamp"
    }

    /**
     * Returns without any state change when the desktop's subScreenMode is disabled. focusSlot is
     * clamped to 0..6, the seven shortcuts that buildShortcuts makes, both for the default focus
     * key and for entryColumn.
     */
    fun openAllApps(focusSlot: Int, syncFromHome: Boolean, returnMode: Boolean, focusedKey: String?) {
        if (SubScreenModes.isDisabled(state.desktopState.subScreenMode)) return
        val key = focusedKey ?: slotKeyAt(focusSlot.coerceIn(0, 6))
        val newState = state.copy(
            screen = LauncherScreen.ALL_APPS, 
            focusedKey = key, 
            entryColumn = focusSlot.coerceIn(0, 6), 
            preserveEntryColumn = syncFromHome, 
            standaloneApps = returnMode,
            revision = state.revision + 1L
        )
        state = newState
        stateListener?.invoke(newState)
    }

    /**
     * The activity offers each key here before its views. The remote's all-apps key opens the app
     * list from HOME (on key-up, its key-down is consumed too); every other key is left to the
     * views.
     */
    fun dispatchKey(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_ALL_APPS || state.screen != LauncherScreen.HOME) return false
        if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) openAllApps(0, true, false, state.focusedKey)
        return true
    }

    /**
     * Only the screen and revision change; shortcuts and focus keep their current values.
     */
    fun showScreen(screen: LauncherScreen) {
        val newState = state.copy(screen = screen, revision = state.revision + 1L)
        state = newState
        stateListener?.invoke(newState)
    }

    /**
     * A null focusedKey keeps the current focus. The shortcuts are rebuilt so that preference
     * changes made just before, such as by focusSlot or swapSlots, appear in the new state.
     */
    fun returnToHome(focusedKey: String?) {
        val key = focusedKey ?: state.focusedKey
        val newState = state.copy(
            screen = LauncherScreen.HOME, 
            shortcuts = buildShortcuts(
                state.desktopState, 
                state.apps
            ), 
            focusedKey = key, 
            pickerSlot = null,
            revision = state.revision + 1L
        )
        state = newState
        stateListener?.invoke(newState)
    }

    /**
     * Takes the keys that change the screen without a focused view: the remote's all-apps key opens
     * the app list from home, as the swipe up does. Its key-down is taken as well.
     */
    fun dispatchKey(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_ALL_APPS || state.screen != LauncherScreen.HOME) return false
        if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
            openAllApps(6, false, SubScreenModes.shouldOpenStandalone(state.desktopState.subScreenMode), null)
        }
        return true
    }

    /**
     * Resolves the template id and the two layout flags once, then builds exactly seven shortcuts
     * for indexes 0 to 6. isMinimal also needs a dynamic canvas with at least one widget.
     */
    fun buildShortcuts(desktopState: DesktopState, 
                       installedList: List<AppItem>): List<HomeShortcut> {
        val slots = desktopState.slots
        val id = desktopState.activeTemplateId
        val activeTemplateId = 
            if (id.isBlank()) 
                preferences.getActiveTemplateId() 
            else 
                id
        val layoutType = desktopState.layoutType
        val isLingdong = ThemePresets.isLingdongTheme(
            preferences, 
            activeTemplateId, 
            layoutType
        )
        val isMinimal = ThemePresets.isFocusCarouselTheme(
            activeTemplateId, 
            layoutType, 
            desktopState.isDynamicCanvas && desktopState.widgets.isNotEmpty(), 
            preferences
        )
        return listOf(
            buildShortcut(isLingdong, slots, desktopState, this, isMinimal, installedList, 0), 
            buildShortcut(isLingdong, slots, desktopState, this, isMinimal, installedList, 1), 
            buildShortcut(isLingdong, slots, desktopState, this, isMinimal, installedList, 2), 
            buildShortcut(isLingdong, slots, desktopState, this, isMinimal, installedList, 3), 
            buildShortcut(isLingdong, slots, desktopState, this, isMinimal, installedList, 4), 
            buildShortcut(isLingdong, slots, desktopState, this, isMinimal, installedList, 5), 
            buildShortcut(isLingdong, slots, desktopState, this, isMinimal, installedList, 6)
        )
    }

    companion object {

        /**
         * Builds one home shortcut by merging the desktop slot at index with the stored shortcut
         * mode and package for the active template. It may also remove or rewrite stored shortcut
         * preferences as a side effect.
         */
        private fun buildShortcut(isLingdong: Boolean, 
                                  slots: Map<String, DesktopSlotItem>, 
                                  desktopState: DesktopState, 
                                  controller: LauncherController, 
                                  isMinimal: Boolean, 
                                  installedList: List<AppItem>, 
                                  index: Int): HomeShortcut {
            // Lingdong themes read the "home_slot_" entries; other themes read the "shortcut_"
            // entries.
            val key = if (isLingdong) 
                "home_slot_$index" 
            else 
                "shortcut_$index"
            var slotDraft = slots[key]
            // A slot counts as having content when any of its text fields is non-blank or it jumps
            // to all apps.
            val hasContent = slotDraft != null && 
                (
                        (!slotDraft.packageName.isNullOrBlank() 
                                || !slotDraft.image.isNullOrBlank()
                                || !slotDraft.icon.isNullOrBlank() 
                                || !slotDraft.title.isNullOrBlank()
                                || !slotDraft.targetApp.isNullOrBlank()
                                || SubScreenModes.isAllAppsJump(
                                    slotDraft.jumpType, 
                                    slotDraft.packageName
                                )
                        )
                )

            // An empty shortcut slot falls back to a non-empty home slot with the same index.
            slotDraft = if (isLingdong) 
                // In Lingdong themes the home slot wins and the shortcut entry is only the
                // fallback; in other themes an empty shortcut entry is replaced by a non-empty
                // home slot, and otherwise it is kept as it is.
                slots["home_slot_$index"] ?: slots["shortcut_$index"] 
            else if (hasContent) 
                slotDraft 
            else
                slots["home_slot_$index"]?.takeUnless { draft ->
                    draft.packageName.isNullOrBlank()
                        &&  draft.image.isNullOrBlank() 
                        &&  draft.icon.isNullOrBlank()
                        &&  draft.title.isNullOrBlank()
                        &&  draft.targetApp.isNullOrBlank()
                        && !SubScreenModes.isAllAppsJump(
                            draft.jumpType, 
                            draft.packageName
                        )
                } ?: slotDraft
            val activeTemplateId = desktopState.activeTemplateId
            // A locked slot discards any stored custom or empty override and is forced into
            // default mode with no stored package.
            val isLocked = slotDraft?.isLockedOrCmsLocked == true
            if (isLocked) {
                val shortcutMode = controller.preferences.getShortcutMode(index, activeTemplateId)
                if (shortcutMode == "custom" || shortcutMode == "empty")
                    controller.preferences.removeShortcut(index, activeTemplateId)
            }
            val shortcutMode2 = if (isLocked) "default" else controller.preferences.getShortcutMode(index, activeTemplateId)
            val shortcutPackage = if (isLocked) null else controller.preferences.getShortcutPackage(index, activeTemplateId)
            // A "custom" mode without a stored package counts as empty. Any other mode value
            // matches none of the three flags, which leaves the packages empty and gives the
            // fallback title.
            val isCustomMode = shortcutMode2 == "custom" && shortcutPackage != null
            val isEmptyMode = shortcutMode2 == "empty" || (shortcutMode2 == "custom" && shortcutPackage == null)
            val isDefaultMode  = shortcutMode2 == "default"
            val isAllAppsJump = slotDraft != null && SubScreenModes.isAllAppsJump(
                slotDraft.jumpType, 
                slotDraft.packageName
            )
            // An all-apps slot drops any custom or empty override and returns early. Its title
            // defaults by isMinimal, it carries no packages, it takes the desktop's subScreenMode,
            // and its icon falls back to the slot image.
            if (isAllAppsJump) {
                if (isCustomMode || isEmptyMode) 
                    controller.preferences.removeShortcut(index, activeTemplateId)
                var title = slotDraft?.title?.trim()
                if (title.isNullOrBlank()) 
                    title = if (isMinimal) 
                        "应用" 
                    else 
                        "全部应用"
                val icon = slotDraft?.icon.orEmpty()
                return HomeShortcut(
                    key, 
                    title, 
                    emptyList(), 
                    0, 
                    !isLocked, 
                    true,
                    desktopState.subScreenMode,
                    slotDraft?.localImagePath.orEmpty(),
                    icon.ifBlank { slotDraft?.image.orEmpty() }
                )
            }
            // Package names that start with the allapps prefix are dropped, so such a slot is
            // never treated as a launchable package.
            val packageName = slotDraft?.packageName?.trim()?.takeIf {
                it.isNotBlank() && !it.startsWith("com.sydavex.launcher.allapps")
            }
            // The slot's title is used when it is non-blank; otherwise its targetApp is used.
            var slotTitle = slotDraft?.title?.trim()?.takeIf { it.isNotBlank() }
            if (slotTitle == null) 
                slotTitle = slotDraft?.targetApp?.trim()?.takeIf { it.isNotBlank() }
            // The custom package overrides the slot's package; outside custom and default modes
            // the list stays empty.
            var packages = if (shortcutMode2 == "custom" && shortcutPackage != null) 
                listOf(shortcutPackage) 
            else if (isDefaultMode && packageName != null)
                listOf(packageName) 
            else
                emptyList()
            val hasTitle = (isCustomMode || (isDefaultMode && (packages.isNotEmpty() || slotTitle != null)))
            // A title is a placeholder when it is blank, equals one of the two fixed strings, or
            // matches the regex: the second string followed by optional spaces and digits.
            val isPlaceholder = (slotTitle == null || slotTitle.isBlank()) || (slotTitle.trim().let { it == "添加应用" || it == "快捷应用" 
                    || AppHelpers.regexMatches("^快捷应用\\s*\\d*$", it) })
            // The branches are tried in order. Example: in default mode with package "x" installed
            // as "Maps" and a placeholder slot title, the result is "Maps".
            var displayTitle = when {
                // The title comes from the installed list, then from the stored title, then from a
                // repository lookup.
                isCustomMode -> {
                    val packageName = installedList.firstOrNull { it.packageName == shortcutPackage }?.title?.trim()?.takeIf {
                        it.isNotBlank()
                    } ?: controller.preferences.getShortcutTitle(index, activeTemplateId)
                        ?.trim()
                        ?.takeIf { it.isNotBlank() } ?: shortcutPackage?.let { packageName ->
                        val itemTitle = controller.repository.findAppItem(packageName)?.title?.trim()
                            ?.takeIf { it.isNotBlank() }
                        // A title found by the repository lookup is saved with the package, so the
                        // next build takes it from preferences.
                        itemTitle?.also { controller.preferences.setShortcut(index, packageName, it, activeTemplateId) }
                    }

                    packageName ?: "添加应用"
                }
                isDefaultMode && packages.isNotEmpty() && isPlaceholder -> {
                    installedList.firstOrNull { it.packageName in packages }?.title?.trim()?.takeIf {
                        it.isNotBlank()
                    } ?: "添加应用"
                }
                isDefaultMode && slotTitle != null && !isPlaceholder -> {
                    slotTitle
                }
                isDefaultMode && packages.isNotEmpty() -> {
                    installedList.firstOrNull { it.packageName in packages }?.title?.trim()?.takeIf {
                        it.isNotBlank()
                    } ?: "添加应用"
                }
                // This is reached with an empty package list and a placeholder slot title, so that
                // placeholder text is shown as it is.
                isDefaultMode && slotTitle != null -> {
                    slotTitle
                }
                else -> "添加应用"
            }
            // A custom app or a package differing from the slot's own replaces the slot's download data.
            val listInstalled = isCustomMode || packages.isNotEmpty() && slotDraft?.packageName?.takeIf { 
                it.isNotBlank() 
            }?.let { 
                packageName -> packageName != packages.first() 
            } ?: false
            // Elvis binds tighter than &&, so in default mode this is true only when the trimmed
            // package differs from the slot's raw packageName; in custom mode it is always true.
            val installInfo = if (listInstalled)
                packages.firstOrNull()?.let(AppDownloadCoordinator::getRemoteInfo) 
            else
                null
            if (listInstalled)
                // Clearing the draft makes the icon, download URL and version below come from the
                // remote info instead of the slot, and also drops the slot's local image path.
                slotDraft = null
            // Empty mode forces the fallback title and no packages, and the version fields fall
            // back to 0L or an empty name when neither the slot nor the remote info has them.
            val shortcut = HomeShortcut(
                key, 
                if (hasTitle && !isEmptyMode) 
                    displayTitle 
                else 
                    "添加应用", 
                if (isEmptyMode) 
                    emptyList() 
                else 
                    packages, 
                0, 
                !isLocked, 
                false,
                "none",
                slotDraft?.localImagePath.orEmpty(),
                slotDraft?.let { draft -> draft.icon.ifBlank { draft.image } } 
                    ?: installInfo?.iconUrl.orEmpty(),
                slotDraft?.downloadUrl ?: installInfo?.downloadUrl.orEmpty(),
                slotDraft?.versionCode ?: installInfo?.versionCode ?: 0L,
                slotDraft?.versionName ?: installInfo?.versionName.orEmpty()
            )
            return shortcut
        }
    }
}
