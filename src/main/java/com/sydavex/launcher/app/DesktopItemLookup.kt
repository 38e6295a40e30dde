/*
 * Resolves a desktop item by key, letting the in-memory slot map win over the preferences store.
 */
package com.sydavex.launcher.app

import com.sydavex.launcher.domain.LauncherState
import app.desktop.DesktopSlotItem

/** 按 key 先查桌面状态中的项，查不到再从首选项中查。 */
internal class DesktopItemLookup(
    private val state: LauncherState,
    private val activity: LauncherActivity,
) : (String) -> DesktopSlotItem? {
    /**
     * Gives null only when neither the slot map nor preferences knows the key.
     */
    override fun invoke(k: String): DesktopSlotItem? =
        state.desktopState.slots[k] ?: activity.container.preferences.getSlot(k)
}
