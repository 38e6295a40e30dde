/*
 * Opens the picker dialog for replacing a shortcut's app. Candidates are the controller's apps
 * without this launcher's own package, kept once per package name. If none remain, a toast is
 * shown instead. Otherwise the chosen app is saved under shortcutKey and the home is drawn again
 * with it, and focus returns to frame when the dialog closes.
 */
package com.sydavex.launcher.ui.theme.recommendation

import android.app.Activity
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog

/**
 * 显示应用选择器对话框，让用户为快捷方式选择新应用。
 */
class ShowAppPickerAction(
  private val controller: HomeRecommendationBinder,
  private val activity: Activity,
  private val shortcutKey: String,
  private val frame: FocusOutlineFrame
) : () -> Unit {

  override fun invoke() {
    val candidates = controller.apps
      .asSequence()
      .filter { it.packageName != activity.packageName }
      .distinctBy { it.packageName }
      .toList()

    if (candidates.isEmpty()) {
      controller.showToast("没有可选择的应用")
      return
    }

    val dialog = ShortcutAppPickerDialog(
      context = activity,
      apps = candidates,
      iconLoader = controller.iconLoader,
      selectCallback = { app ->
        controller.preferences.setGridCustom(shortcutKey, app.packageName, app.title)
        controller.showToast("已替换为${app.title}")
        controller.screen.refresh()
      },
      dismissCallback = {
        frame.requestFocus()
      }
    )
    // The controller keeps a reference to the dialog that is open.
    controller.dialog = dialog
    dialog.show()
  }
}
