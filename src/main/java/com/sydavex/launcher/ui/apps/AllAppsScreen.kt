/*
 * Backs the all-apps screen with a background image view and small helpers. The helpers sort
 * featured slots and apps, and build lambdas that capture an index and later update banner mode,
 * focus or transition state. A DiffUtil callback compares old and new entry lists, using
 * separately given sizes, and treats positions beyond both lists as a trailing item.
 */
package com.sydavex.launcher.ui.apps

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import app.desktop.DesktopSubBannerItem
import app.desktop.DesktopSubFeaturedSlot
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.AllAppsEntry
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

/**
 * Private constructor: instances can only be created from code inside this class.
 */
class AllAppsScreen private constructor(
    private val activity: LauncherActivity,
) {
    private val bgImageView: ImageView = BackgroundImageView(activity)

    private val featuredSlotValue = { slot: DesktopSubFeaturedSlot -> slot.value }

    private val bannerItemValue = { item: DesktopSubBannerItem -> item.value }

    private fun sortFeaturedSlots(slots: List<DesktopSubFeaturedSlot>) = slots.sortedBy { it.order }

    private fun sortAppsByTitle(items: List<AppItem>) = items.sortedBy { it.title }

    /**
     * Switches to BANNER mode and stores the captured index; index 2 makes bannerIndex 2.
     */
    private fun bannerFocusCallback(index: Int): () -> Unit = {
        contentMode = ContentMode.BANNER
        bannerIndex = index
    }

    private fun focusOutlineCallback(frame: FocusOutlineFrame): () -> Unit = {
        // Only refresh while the outline is actually shown on screen.
        if (frame.visibility == View.VISIBLE && frame.isAttachedToWindow) {
            updateFocusOutline()
        }
    }

    /**
     * Clears activeTransition before refocusing, so focus is applied with no transition marked as
     * running.
     */
    private fun refocusCallback(index: Int): () -> Unit = {
        activeTransition = null
        applyItemFocus(index)
    }

    /**
     * Also clears the transition, but leaves focus alone while launchInProgress is set.
     */
    private fun refocusUnlessLaunchingCallback(index: Int): () -> Unit = {
        activeTransition = null
        if (!launchInProgress) {
            applyItemFocus(index)
        }
    }

    private fun enterCallback(index: Int): () -> Unit = {
        afterEnterTransition(index, this)
    }

    private fun exitCallback(index: Int): () -> Unit = {
        afterExitTransition(index, this)
    }

    /**
     * Sizes may exceed the entry lists. With 3 entries and size 4 on both sides, position 3 is
     * past both lists: the items match, and their contents match only if the app list is
     * unchanged.
     */
    private fun entriesDiffCallback(
        oldSize: Int,
        newSize: Int,
        oldEntries: ArrayList<AllAppsEntry>,
        newEntries: List<AllAppsEntry>,
        newApps: List<AppItem>,
    ) = object : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldSize

        override fun getNewListSize(): Int = newSize

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldEntry = oldEntries.getOrNull(oldItemPosition)
            val newEntry = newEntries.getOrNull(newItemPosition)
            // Past the end of both entry lists, contents match while the app list is unchanged.
            if (oldEntry == null && newEntry == null) {
                // Compares the new app list with the screen's current apps by list equality.
                return newApps == apps
            }
            if (oldEntry != null && newEntry != null) {
                return oldEntry == newEntry
            }
            // One side has an entry and the other is past the end, so they differ.
            return false
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldEntry = oldEntries.getOrNull(oldItemPosition)
            val newEntry = newEntries.getOrNull(newItemPosition)
            if (oldEntry == null && newEntry == null) {
                return true
            }
            if (oldEntry != null && newEntry != null) {
                // Identity is by id alone. A same-id entry with other fields changed counts as a
                // content change, not a removal plus an insertion.
                return oldEntry.id == newEntry.id
            }
            return false
        }
    }
}
