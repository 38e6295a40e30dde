/*
 * Wraps HomeActions.launch as a function value so callers can launch an AppItem.
 */
package com.sydavex.launcher.ui.home

import com.sydavex.launcher.domain.AppItem

class LaunchAppReference(private val actions: HomeScreen.Listener) : (AppItem) -> Unit {
    override fun invoke(app: AppItem) {
        actions.onAppNotInstalled(app)
    }
}
