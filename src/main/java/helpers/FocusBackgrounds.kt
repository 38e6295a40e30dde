/*
 * The background that the focused home slot brings with it. A slot with its own background image
 * (remote or downloaded) shows that image behind the home while it holds focus; any other focus
 * leaves the desktop background in place.
 */
package helpers

import app.desktop.DesktopBgConfig
import app.desktop.DesktopState
import app.home.recommend.RecommendSlotRegistry
import com.sydavex.launcher.domain.HomeShortcut

object FocusBackgrounds {
    /**
     * Returns the desktop background with the focused slot's image in it, or null when the focus
     * is on nothing with a background of its own. The user's wallpaper is applied by the wallpaper
     * host itself, so [wallpaper] does not change the result. A shortcut key ("home_slot_3") counts
     * only while [shortcutFor] still has a shortcut at that index.
     */
    fun resolve(
        desktopState: DesktopState,
        focusedKey: String?,
        wallpaper: String,
        shortcutFor: (Int) -> HomeShortcut?,
    ): DesktopBgConfig? {
        val key = focusedKey?.trim().orEmpty()
        if (key.isEmpty()) return null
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
