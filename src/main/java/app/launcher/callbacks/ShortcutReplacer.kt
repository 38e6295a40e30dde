/*
 * Lets the user pick a different app for a desktop slot. replaceShortcut builds the choice list
 * from the host state. An empty list is reported through messenger and errorNotifier; otherwise
 * ShortcutAppPickerDialog is shown. The chosen app goes to host.placeAppInSlot, and closing the
 * dialog brings focus back to the slot. The slot menu's other entries (restore default, move
 * left or right, remove) go through the same object.
 */
package app.launcher.callbacks

import android.app.Activity
import android.view.View
import app.background.BackgroundTask
import app.launcher.theme.ThemePresets
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog

class ShortcutReplacer(
    val container: AppContainer,
    val host: LauncherController,
    val messenger: (String) -> Unit,
    val errorNotifier: (String) -> Unit
) {
    fun replaceShortcut(activity: Activity, slot: Int) {
        val state = host.state
        // Choices exclude the activity's own package and keep only the first item per package.
        // Since false sorts before true, non-system apps come before system apps, and each group
        // is ordered by title.
        val choices = state.apps
            .asSequence()
            .filterNot { item -> item.packageName == activity.packageName }
            .distinctBy { item -> item.packageName }
            .sortedWith(
                compareBy<AppItem> { item -> item.isSystem }
                    .thenBy { item -> item.title }
            )
            .toList()
        val slotKey = host.slotKeyAt(slot)

        if (choices.isEmpty()) {
            messenger.invoke("没有可选择的应用")
            errorNotifier(slotKey)
            return
        }

        // A blank template id in the desktop state falls back to the active template stored in
        // preferences.
        val templateId = state.desktopState.activeTemplateId.ifBlank {
            container.preferences.getActiveTemplateId()
        }
        val isLingdongTheme = ThemePresets.isLingdongTheme(
            container.preferences,
            templateId,
            state.desktopState.layoutType
        )

        ShortcutAppPickerDialog(
            context = activity,
            apps = choices,
            iconLoader = container.iconCache,
            selectCallback = { picked ->
                host.placeAppInSlot(slot, picked)
                messenger.invoke("已替换为" + picked.title)
            },
            dismissCallback = {
                // 弹窗关闭后回到原按钮并重新聚焦
                val runFocusRestore: () -> Unit = {
                    if (activity is LauncherActivity) {
                        if (!activity.isFinishing) {
                            if (activity.settingsScreen != null) {
                                // 设置页已覆盖，不强制回首页
                            } else {
                                // With no settings screen open, focus goes back to the slot on the
                                // home screen; if there is no home screen, closeDialog is called
                                // with the slot key.
                                val home = activity.homeScreen
                                if (home != null) {
                                    home.focusSlot(slot)
                                } else {
                                    activity.restoreFocusAfterDialog(slotKey)
                                }
                            }
                        } else {
                            // Activity 正在结束，不再操作 UI
                            errorNotifier(slotKey)
                        }
                    } else {
                        // 其他类型 Activity，不主动操作 UI
                        errorNotifier(slotKey)
                    }
                }
                activity.getWindow().getDecorView().post { runFocusRestore() }
                // 延迟后再补两次聚焦
                activity.getWindow().getDecorView().postDelayed(BackgroundTask(14, runFocusRestore), 80L)
                activity.getWindow().getDecorView().postDelayed({ runFocusRestore() }, 200L)
            },
            paged = isLingdongTheme
        ).show()
    }

    fun pickAppForSlot(activity: Activity, slot: Int) = SlotRemoveAction(this, activity, slot).invoke()

    fun restoreDefault(slot: Int) = DesktopResetAction(this, slot, 0).invoke()

    fun moveRight(slot: Int) = DesktopResetAction(this, slot, 1).invoke()

    fun moveLeft(slot: Int) {
        host.swapSlots(slot, -1)
        messenger.invoke("已向左移动")
    }

    fun remove(slot: Int, label: String) = SlotRemoveAction(this, slot, label).invoke()

    /** After the slot menu closes, focus goes back to its slot, or to the given home key. */
    fun restoreFocus(anchor: View, activity: Activity, focusKey: String?) {
        if (anchor.isAttachedToWindow && anchor.requestFocus()) return
        if (focusKey != null && activity is LauncherActivity) activity.homeScreen?.focusKey(focusKey)
    }
}
