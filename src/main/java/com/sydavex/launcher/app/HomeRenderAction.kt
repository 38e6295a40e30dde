/*
 * Renders the home screen after the triggering step and does nothing when render is false. A null
 * screen means a plain home entry rendered with a null key. Otherwise the key comes from the
 * desktop state, the given screen and the focused key.
 */
package com.sydavex.launcher.app

import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.ui.home.HomeScreen

internal class HomeRenderAction(
    private val render: Boolean,
    private val screen: LauncherScreen?,
    private val activity: LauncherActivity,
    private val homeScreen: HomeScreen,
    private val state: LauncherState,
) : () -> Unit {
    override fun invoke() {
        if (!render) return
        if (screen == null) {
            // dialogOpen is held true only around this one render call and is reset right after
            // it.
            activity.dialogOpen = true
            homeScreen.render(null, reason = "home-entry")
            activity.dialogOpen = false
        } else {
            val ds = state.desktopState
            val focused = state.focusedKey
            val key = activity.resolveScreenKey(ds, screen, focused)
            // Cached keys are cleared only after resolveScreenKey has run, so that call still sees
            // them.
            activity.clearReturnTargets()
            // Returning from THEME gets its own reason, so the render can tell a theme switch from
            // other screens.
            val reason = if (screen == LauncherScreen.THEME) "theme-switch-return" else "home-render"
            homeScreen.render(key, reason = reason)
        }
    }
}
