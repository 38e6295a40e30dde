/*
 * Decides what a tap on a desktop shortcut slot does. A locked slot ignores the tap completely.
 * Otherwise the slot info is checked for real content: a package name, an image, an icon, or a
 * title or target app that is not a placeholder. The tap then either selects the shortcut or opens
 * the slot menu anchored on the frame.
 */
package com.sydavex.launcher.ui.home

import com.sydavex.launcher.domain.AppItem
import app.desktop.DesktopSlotItem
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import app.platform.AppHelpers

class ShortcutTapLambda(val allowRemove: Boolean, val info: DesktopSlotItem?, val category: String, val screen: HomeScreen, val index: Int, val item: AppItem, val frame: FocusOutlineFrame) : Function0<Unit> {
    override fun invoke() {
        if (info != null && info.isLocked) return
        // Placeholder titles ("add app" / "shortcut app N") do not count as content
        val hasContent = info != null && (!info.packageName.isBlank() || !info.image.isBlank() || !info.icon.isBlank() || (!info.title.isBlank() && !info.title.trim().let { it == "添加应用" || it == "快捷应用" || it == "添加应用" || AppHelpers.regexMatches("^快捷应用\\s*\\d*$", it) }) || (!info.targetApp.isBlank() && !info.targetApp.trim().let { it == "添加应用" || it == "快捷应用" || it == "添加应用" || AppHelpers.regexMatches("^快捷应用\\s*\\d*$", it) }))
        // A null info gives hasContent false. Selection requires allowRemove, but an "empty"
        // category slot that has content still goes to the menu. For example, if allowRemove is
        // false, the tap always opens the menu.
        if (allowRemove && !(category == "empty" && hasContent)) screen.launcherActions.onShortcutSelected(index)
        else screen.launcherActions.onSlotMenuRequested(index, item, frame)
    }
}
