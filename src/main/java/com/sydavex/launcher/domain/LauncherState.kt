/*
 * Holds one immutable snapshot of the launcher's screen, app and shortcut lists, desktop state,
 * focus and picker selection; the defaults describe a still-loading home screen with nothing
 * listed.
 */
package com.sydavex.launcher.domain

import app.desktop.DesktopState

data class LauncherState(
    val screen: LauncherScreen = LauncherScreen.HOME,
    val apps: List<AppItem> = emptyList(),
    val shortcuts: List<HomeShortcut> = emptyList(),
    val desktopState: DesktopState = DesktopState(),
    val focusedKey: String? = null,
    val loading: Boolean = true,
    val pickerSlot: Int? = null,
    val entryColumn: Int = 0,
    val preserveEntryColumn: Boolean = false,
    val standaloneApps: Boolean = false,
    val revision: Long = 0L,
)
