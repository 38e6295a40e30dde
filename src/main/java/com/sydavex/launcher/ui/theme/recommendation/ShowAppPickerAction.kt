/*
 * Opens the picker dialog for replacing a shortcut's app. Candidates are the controller's apps
 * without this launcher's own package, kept once per package name, then passed through o_2 with a
 * SeenFilter. If none remain, a toast is shown instead. Otherwise the chosen app is saved under
 * shortcutKey, and focus returns to frame when the dialog closes.
 */
package com.sydavex.launcher.ui.theme.recommendation

import Z2.o_2
import android.app.Activity
import app.home.recommend.SeenFilter
import app.home.recommend.SeenSet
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
    val candidates = o_2(
      controller.apps
        .asSequence()
        .filter { it.packageName != activity.packageName }
        .distinctBy { it.packageName },
      SeenFilter(SeenSet())
    ).toList()

    if (candidates.isEmpty()) {
      controller.showToast("没有可选择的应用")
      return
    }

    val dialog = ShortcutAppPickerDialog(
      activity = activity,
      apps = candidates,
      iconLoader = controller.iconLoader,
      onAppSelected = { app ->
        controller.preferences.setGridCustom(shortcutKey, app.packageName, app.title)
        controller.showToast("已替换为${app.title}")
      },
      onDismiss = {
        frame.requestFocus()
      }
    )
    // The controller keeps a reference to the dialog that is open.
    controller.dialog = dialog
    dialog.show()
  }
}
