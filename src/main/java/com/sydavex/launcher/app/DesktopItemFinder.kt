/*
 * Looks up a desktop item by id, preferring the live desktop state's slots and falling back to
 * preferences, and returns null when both miss.
 */
package com.sydavex.launcher.app

import com.sydavex.launcher.domain.LauncherState
import app.desktop.DesktopSlotItem

/** 按 key 先查桌面状态中的项，查不到再从首选项中查。 */
internal class DesktopItemFinder(private val state: LauncherState, private val activity: LauncherActivity) : (String) -> DesktopSlotItem? {
    override fun invoke(id: String): DesktopSlotItem? = state.desktopState.slots[id] ?: activity.container.preferences.getSlot(id)
}
