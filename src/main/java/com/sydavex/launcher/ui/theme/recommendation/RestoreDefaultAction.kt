/*
 * Removes the custom app saved under shortcutKey, returning the shortcut to its default, confirms
 * with a toast and draws the home again.
 */
package com.sydavex.launcher.ui.theme.recommendation

/**
 * 恢复快捷方式为默认配置。
 */
class RestoreDefaultAction(
  private val controller: HomeRecommendationBinder,
  private val shortcutKey: String
) : () -> Unit {

  override fun invoke() {
    controller.preferences.removeGridCustom(shortcutKey)
    controller.showToast("已恢复为默认配置")
    controller.screen.refresh()
  }
}
