/*
 * Handles the mode button of the screensaver screen per tab. On tab 0 it flips the stored play
 * mode between carousel and single and picks the file a single-mode custom screensaver should
 * show. It then shows a toast and refreshes with focus kept on the mode button. Other tabs only
 * show an upload hint toast.
 */
package app.background

import android.view.View
import app.numeric.trimScreensaverCache
import app.platform.MediaCodecFilter
import app.screensaver.ScreensaverManager
import com.sydavex.launcher.ui.tools.ScreensaverScreen

class ScreensaverModeClickListener(
    private val screen: ScreensaverScreen,
    private val activeTab: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (activeTab) {
            0 -> {
                // True means carousel is current, so this press switches to single. The focused
                // item path is read now, before refreshContent rebuilds the views.
                val value = ScreensaverManager.isCarouselMode(screen.preferences)
                val customModels = trimScreensaverCache(screen.context)
                val focus = screen.captureFocus() as? ScreensaverScreen.FocusTarget.Uploaded
                val currentFile = focus?.path
                val newMode =if (!value) "carousel" else "single"

                screen.preferences.launcherPrefs.edit().putString("screensaver_play_mode", newMode).apply()

                if (screen.preferences.getScreensaverType().equals("custom")) {
                    if (!value) {
                        screen.preferences.setScreensaverCustomMode("all")
                    } else {
                        val currentValue =
                            screen.preferences.getScreensaverCustomMode()
                        // The choice goes in this order: the focused file if it is still among
                        // customModels, else the stored path if it names an existing file, else
                        // the first cached file. For example, focus on a file no longer listed,
                        // with "all" stored, falls through to the first entry of customModels; if
                        // there are no entries, nothing is written.
                        val resolvedPath = when {
                            !currentFile.isNullOrBlank()
                                    && customModels.isNotEmpty()
                                    && customModels.any { it.absolutePath == currentFile } ->
                                currentFile

                            !currentValue.equals("all")
                                    && currentValue.isNotBlank()
                                    && MediaCodecFilter.fileExists(currentValue) ->
                                currentValue

                            else -> customModels.firstOrNull()?.absolutePath
                        }

                        if (!resolvedPath.isNullOrBlank()) {
                            screen.preferences.setScreensaverCustomMode(resolvedPath)
                        }
                    }
                }
                screen.showToast(if (!value) {
                    "已切换为轮播多张"
                } else {
                    "已切换为固定一张"
                })
                screen.refreshContent(ScreensaverScreen.FocusTarget.ModeButtonFocus)
            }

            1 -> {
                screen.showToast("请使用手机扫描二维码上传屏保")
            }

            else -> {
                screen.showToast("请使用手机扫描左侧二维码上传屏保")
            }
        }
    }
}
