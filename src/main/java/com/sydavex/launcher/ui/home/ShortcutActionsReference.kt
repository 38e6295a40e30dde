/*
 * Forwards a slot, its AppItem (which may be null) and an anchor view to
 * HomeActions.openShortcutActions without checking them.
 */
package com.sydavex.launcher.ui.home

import android.view.View
import com.sydavex.launcher.domain.AppItem

class ShortcutActionsReference(private val actions: HomeScreen.Listener) : Function3<Int, AppItem?, View, Unit> {
    override fun invoke(slot: Int, app: AppItem?, anchor: View) {
        actions.onSlotMenuRequested(slot, app, anchor)
    }
}
