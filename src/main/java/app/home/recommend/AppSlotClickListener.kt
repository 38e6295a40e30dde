/*
 * Handles clicks on launcher slots for two owners, chosen by kind. Kind 0 serves a home
 * recommendation tile: it opens an all-apps sub screen, picks a slot item, or starts a download or
 * launch for the tile's app, keeping a SlotAppBinding in the frame's tag so later clicks reuse its
 * state. Kind 1 serves an AppDirectPanel row: it records the slot as the focused key code and
 * forwards the click to the panel. owner and layout are cast to the types their kind expects, so
 * mismatched arguments fail on the first click.
 */
package app.home.recommend

import android.view.View
import android.widget.FrameLayout
import app.install.AppDownloadCoordinator
import app.install.SlotAppBinding
import app.install.SlotBinder
import com.sydavex.launcher.R
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.settings.AppDirectPanel
import com.sydavex.launcher.ui.settings.SettingsRow
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

class AppSlotClickListener(
    val owner: Any,
    val slot: Int,
    val item: AppItem?,
    val layout: FrameLayout,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val item = item
                val slot = slot
                val layout = layout
                val owner = owner
                val rs = owner as HomeRecommendationBinder
                val frame = layout as FocusOutlineFrame
                val desktop = rs.desktopState.activeTemplateId
                val binding = rs.resolveSlotItem(slot)
                // The checks run in this order: an all-apps jump binding wins, then an empty
                // shortcut mode, then a present item. With no item, the slot falls back to item
                // selection.
                if (binding != null && SubScreenModes.isAllAppsJump(binding.jumpType, binding.packageName)) {
                    rs.openSubScreen(binding, "home_slot_$slot")
                } else if (rs.preferences.getShortcutMode(slot, desktop) == "empty") {
                    rs.onItemSelected(slot)
                } else if (item != null) {
                    val explicitItem = item
                    // In custom mode the slot binding is ignored. Otherwise it is also dropped
                    // when both it and the clicked item name a non-blank package and the two
                    // differ, so that fields from another app are never mixed in.
                    val item = if (rs.preferences.getShortcutMode(slot, desktop) == "custom") {
                        null
                    } else {
                        if (
                            explicitItem.packageName.isNotBlank() &&
                            binding != null &&
                            !binding.packageName.isNullOrBlank() &&
                            explicitItem.packageName != binding.packageName
                        ) {
                            null
                        } else {
                            binding
                        }
                    }
                    val remoteInfo = AppDownloadCoordinator.getInstallableRemoteInfo(explicitItem.packageName)
                    // Each download field prefers the binding, then falls back to the remote
                    // install info, then to empty or 0.
                    val downloadUrl = item?.downloadUrl.orEmpty().ifBlank {
                        remoteInfo?.downloadUrl.orEmpty()
                    }
                    // A binding versionCode of 0 or less is skipped; with binding versionCode 0
                    // and remote versionCode 42, the result is 42.
                    val versionCode = when {
                        item != null && item.versionCode > 0L -> item.versionCode
                        remoteInfo != null -> remoteInfo.versionCode
                        else -> 0L
                    }
                    val remoteVersionName = item?.versionName.orEmpty().ifBlank {
                        remoteInfo?.versionName.orEmpty()
                    }
                    val pageTag = "home_slot_$slot"
                    // A tag binding is reused only when it belongs to the same package. Its state
                    // is kept if set; otherwise it is resolved again from the current values.
                    val existingBinding = SlotBinder.getSlotBinding(frame)
                        ?.takeIf { it.packageName == explicitItem.packageName }
                    val state = existingBinding?.state
                        ?: SlotBinder.resolveOpenState(
                            context = rs.activity,
                            packageName = explicitItem.packageName,
                            versionCode = versionCode,
                            remoteVersionName = remoteVersionName,
                            downloadUrl = downloadUrl,
                            surface = AppDownloadSurface.RECOMMENDATION,
                            slotId = pageTag,
                        )
                    // A new binding is stored only when no matching one existed. A matching
                    // binding with a null state keeps its tag, and only the local state is
                    // refreshed.
                    if (existingBinding == null) {
                        val slotBinding = SlotAppBinding(
                            state = state,
                            packageName = explicitItem.packageName,
                            title = explicitItem.title,
                            downloadUrl = downloadUrl,
                            versionCode = versionCode,
                            surface = AppDownloadSurface.RECOMMENDATION,
                            slotId = pageTag,
                            remoteVersionName = remoteVersionName,
                        )
                        frame.setTag(R.id.slot_binding_tag, slotBinding)
                    }
                    // Values from an existing binding take priority over the freshly computed
                    // ones. When startAppDownload returns false, the app is launched instead.
                    if (
                        !rs.startAppDownload(
                            packageName = explicitItem.packageName,
                            appName = explicitItem.title,
                            downloadUrl = existingBinding?.downloadUrl ?: downloadUrl,
                            versionCode = existingBinding?.versionCode ?: versionCode,
                            pageTag = pageTag,
                            state = state,
                            remoteVersionName = existingBinding?.remoteVersionName ?: remoteVersionName,
                        )
                    ) {
                        rs.onAppLaunch(explicitItem)
                    }
                } else {
                    rs.onItemSelected(slot)
                }
            }
            else -> {
                val item = item
                val slot = slot
                val layout = layout
                val owner = owner
                val rs = owner as AppDirectPanel
                val frame = layout as SettingsRow
                // focusedKeyCode is set before either call, so the panel already holds the clicked
                // slot when it handles the click.
                rs.focusedKeyCode = slot
                if (item == null) {
                    rs.keyDispatcher(slot)
                } else {
                    rs.panelNavigator(slot, item, frame)
                }
            }
        }
    }
}
