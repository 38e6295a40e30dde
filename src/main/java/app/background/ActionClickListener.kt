package app.background

import android.view.View
import app.animation.AnimatedHolder
import app.boost.overlay.UsbPluggedDialog
import app.dialog.AnchoredActionDialog
import app.filebrowser.OpenFileDialog
import app.home.recommend.HostTaskLambda
import app.numeric.trimScreensaverCache
import app.player.TrackSelector
import app.screensaver.ScreensaverManager
import app.settings.HtmlDocumentDialog
import app.ui.misc.ToastHelper
import app.upgrade2.UpgradeDialog
import app.upgrade2.UpgradeDialogTask
import com.google.android.exoplayer2.ui.StyledPlayerControlView
import com.google.android.exoplayer2.ui.a
import com.google.android.exoplayer2.ui.a_2
import com.google.android.exoplayer2.ui.g_2
import com.google.android.exoplayer2.ui.k0
import com.google.android.exoplayer2.ui.m0
import com.google.android.exoplayer2.ui.t0
import com.sydavex.launcher.domain.TopTool
import com.sydavex.launcher.ui.common.FlipDigitCardView
import com.sydavex.launcher.ui.home.WeatherCityPickerDialog
import com.sydavex.launcher.ui.settings.DeviceInfoPanel
import com.sydavex.launcher.ui.settings.ScreensaverPanel
import com.sydavex.launcher.ui.settings.SettingsSwitchRow
import com.sydavex.launcher.ui.tools.FileManagerScreen
import com.sydavex.launcher.ui.tools.ScreensaverScreen
import com.sydavex.launcher.ui.tools.WallpaperScreen
import com.sydavex.launcher.ui.tools.filemanager.model.MainTab
import java.io.File
import java.util.Locale

class ActionClickListener(
    val kind: Int,
    val target: Any
) : View.OnClickListener {
    constructor(l: (TopTool) -> Any?) : this(8, l)

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val screen = target as FileManagerScreen
                screen.selectTab(MainTab.LOCAL)
                return
            }

            1 -> {
                val screen = target as ScreensaverScreen
                screen.showToast("请使用手机扫描二维码上传屏保")
                return
            }

            2 -> {
                val screen = target as WallpaperScreen
                screen.showToast("请使用手机扫描二维码上传壁纸")
                return
            }

            3 -> {
                val dialog = target as OpenFileDialog
                dialog.dismiss()
                return
            }

            4 -> {
                val dialog = target as AnchoredActionDialog
                dialog.dismiss()
                return
            }

            5 -> {
                val card = target as FlipDigitCardView
                val current = card.currentText.toIntOrNull() ?: 0
                val next = if (card.dateFormatPattern.contains("H", ignoreCase = true)) {
                    (current + 1) % 24
                } else {
                    (current + 1) % 60
                }
                val formatted = String.format(Locale.CHINA, "%02d", next)
                card.startFlip(card.currentText, formatted)
                return
            }

            6 -> {
                val lambda = target as HostTaskLambda
                lambda.invoke()
                return
            }

            7 -> {
                val dialog = target as UpgradeDialog
                if (dialog.busy) return

                val statusText = dialog.statusText
                if (!statusText.isNullOrBlank()) {
                    val file = File(statusText)
                    if (file.exists() && file.length() > 0L) {
                        dialog.onDownloadFinished(statusText, false)
                        return
                    }
                }

                if (dialog.upgrade.apkUrl.isBlank()) {
                    val context = dialog.context
                    ToastHelper.showError(context, "升级包下载地址无效")
                    return
                }

                dialog.showProgress("正在准备更新...", false)
                val task = UpgradeDialogTask(dialog, 2)
                dialog.executor.execute(task)
                return
            }

            8 -> {
                @Suppress("UNCHECKED_CAST")
                val callback = target as (TopTool) -> Any?
                callback.invoke(TopTool.WEATHER)
                return
            }

            9 -> {
                val dialog = target as UsbPluggedDialog
                dialog.dismiss()
                return
            }

            10 -> {
                val dialog = target as WeatherCityPickerDialog
                dialog.dismiss()
                return
            }

            11 -> {
                target as StyledPlayerControlView
                return
            }

            12 -> {
                val listener = target as a_2
                val playerView = listener.`this$0$`
                val player = playerView.t0
                if (player != null) {
                    val editor = TrackSelector.ParametersEditor(player.currentParameters())
                    var index = 0
                    while (index < listener.d.size) {
                        val rendererIndex = listener.d[index] as Int
                        editor.clearSelectionOverrides(rendererIndex)
                        index += 1
                    }
                    player.applyParameters(editor)
                }

                playerView.k0.e[1] = playerView.resources.getString(2131755081)
                playerView.m0.dismiss()
                return
            }

            13 -> {
                val provider = target as g_2
                val position = provider.b()
                val playerView = provider.`this$0`
                a(playerView, position)
                return
            }

            14 -> {
                val holder = target as AnimatedHolder
                holder.stopAnimations()
                if (view.id == 2131361903) {
                    holder.primaryAnimator.start()
                    return
                }
                if (view.id == 2131361902) {
                    holder.secondaryAnimator.start()
                }
                return
            }

            15 -> {
                val dialog = target as HtmlDocumentDialog
                dialog.dismiss()
                return
            }

            16 -> {
                val panel = target as DeviceInfoPanel
                panel.listener?.invoke()
                return
            }

            17 -> {
                val panel = target as ScreensaverPanel
                val context = panel.getContext()
                val files = trimScreensaverCache(context)
                if (files.isNotEmpty()) {
                    val preferences = panel.preferences
                    val checked = preferences.getScreensaverCustomMode()
                    var activeFile = 0
                    var matchedIndex = -1
                    while (activeFile < files.size) {
                        val file = files[activeFile]
                        if (file.absolutePath == checked) {
                            matchedIndex = activeFile
                            break
                        }
                        activeFile += 1
                    }

                    val file = if (matchedIndex >= 0) files[matchedIndex] else files[0]
                    ScreensaverManager.applyCustomFile(preferences, file)
                    panel.refreshChecked()
                    panel.curatedSource.invoke()
                }

                panel.themeSource.invoke()
                return
            }

            else -> {
                val row = target as SettingsSwitchRow
                row.checked = !row.checked
                row.animateThumb(true)
                row.onCheckedChange?.invoke(row.checked)
            }
        }
    }
}
