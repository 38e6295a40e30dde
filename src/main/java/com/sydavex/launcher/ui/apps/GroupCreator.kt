/*
 * Creates an app group from a given name: it appends a group holding the item's package, if there
 * is one, to the stored list and saves it. It then refreshes the screen's entries and posts a
 * scroll to the new group.
 */
package com.sydavex.launcher.ui.apps

import app.dialog.ScrollToPositionTask2

import com.sydavex.launcher.domain.AppGroup
import com.sydavex.launcher.domain.AppItem

class GroupCreator(
    private val screen: AllAppsScreen,
    private val item: AppItem?,
    private val index: Int
) : (String) -> Unit {

    override fun invoke(name: String) {
        val allApps = screen
        val store = allApps.desktopConfig
        val packageName = item?.packageName
        val list = store.appGroups.toMutableList()
        // The current millisecond time is the group id, and entries refer to the group as "group_"
        // plus that id.
        val groupId = System.currentTimeMillis().toString()
        val apps = if (packageName != null && !packageName.isBlank()) listOf(packageName) else emptyList()
        val group = AppGroup(groupId, name, apps)
        list.add(group)
        store.saveAppGroups(list)
        allApps.refreshEntries(true)
        // indexOfFirst gives -1 if the group is missing.
        val groupIndex = allApps.allEntries.indexOfFirst { it.id == "group_" + group.id }
        allApps.recyclerView.post(ScrollToPositionTask2(allApps, groupIndex, index))
    }
}
