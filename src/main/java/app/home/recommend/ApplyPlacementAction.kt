/*
 * Decides what activating a home shortcut slot does: it reads the slot's mode and stored package,
 * returns early when forced, locked or opened from editing, and otherwise calls onItemSelected or
 * onSearchText.
 */
package app.home.recommend

import app.boost.overlay.ShortcutIconBinder
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

internal class ApplyPlacementAction(
    val controller: HomeRecommendationBinder,
    val index: Int,
    val storedKey: String,
    val appKey: String,
    val fromEdit: Boolean,
    val forced: Boolean,
    val frame: FocusOutlineFrame,
) : () -> Unit {

    override fun invoke() {
        val mode = controller.preferences.getShortcutMode(index, storedKey)
        val pkg = controller.preferences.getShortcutPackage(index, storedKey)
        val slot = MinimalLayoutSpec.findSlotData(controller, appKey, index)
        val locked = (slot != null && slot.isLockedOrCmsLocked) || fromEdit
        if (forced || locked) return
        // A stored package wins; otherwise the slot's trimmed package is used unless mode is
        // 'custom', a blank value becomes null, and mode 'empty' always clears the target.
        var target = pkg ?: if (mode != "custom") slot?.packageName?.trim() else null
        if (pkg == null && target != null && target.isBlank()) {
            target = null
        }
        if (mode == "empty") {
            target = null
        }
        val inApp = target?.let { controller.findAppItem(it) }
        val placeholder = ShortcutIconBinder.isPlaceholderSlot(mode, inApp, null, slot)
        val empty = (slot == null || !SubScreenModes.isAllAppsJump(slot.jumpType, slot.packageName)) &&
            !ShortcutIconBinder.hasIconSource(null, slot)
        // Placeholders go to onItemSelected, except in mode 'empty' when the slot has an icon
        // source or all-apps jump; those and all non-placeholders go to onSearchText with the
        // found app, which may be null.
        if (placeholder && !(mode == "empty" && !empty)) {
            controller.onItemSelected(index)
        } else {
            controller.onSearchText(index, inApp, frame)
        }
    }
}
