/*
 * The background that the focused home slot brings with it. A slot with its own background image
 * (remote or downloaded) shows that image behind the home while it holds focus; any other focus
 * leaves the desktop background in place.
 */
package helpers

import app.desktop.DesktopBgConfig
import app.desktop.DesktopState
import app.home.recommend.RecommendSlotRegistry
import app.home.recommend.buildRecommendationItem
import com.sydavex.launcher.domain.HomeShortcut

object FocusBackgrounds {
    /**
     * Returns the desktop background with the focused slot's image in it, or null when the focus
     * is on nothing with a background of its own. A dynamic canvas widget brings its linked slot's
     * background only while no [wallpaper] of the user's own is set (buildRecommendationItem). A
     * shortcut key ("home_slot_3") counts only while [shortcutFor] still has a shortcut at that
     * index.
     */
    fun resolve(
        desktopState: DesktopState,
        focusedKey: String?,
        wallpaper: String,
        shortcutFor: (Int) -> HomeShortcut?,
    ): DesktopBgConfig? {
        val key = focusedKey?.trim().orEmpty()
        if (key.isEmpty()) return null
        // A canvas widget's background is buildRecommendationItem's to decide. A slot with nothing to
        // show (a widget's own empty one) is passed over, so the widget links to its type's slot
        // (home_recommend_top for a weather clock).
        if (desktopState.isDynamicCanvas && desktopState.widgets.any { it.instanceId == key }) {
            return buildRecommendationItem(desktopState, key, wallpaper) { desktopState.slots[it]?.takeIf(RecommendSlotRegistry::hasContent) }
        }
        val index = key.removePrefix("home_slot_").toIntOrNull()
        if (key.startsWith("home_slot_") && (index == null || shortcutFor(index) == null)) return null
        val slot = RecommendSlotRegistry.resolveSlot(key) { desktopState.slots[it] }
            ?: index?.let { desktopState.slots["shortcut_$it"] }
            ?: return null
        val remote = slot.backgroundImage.trim()
        val local = slot.localBgPath.trim()
        if (remote.isEmpty() && local.isEmpty()) return null
        return desktopState.bgConfig.copy(bgType = "image", bgImage = remote, localImagePath = local)
    }
}
