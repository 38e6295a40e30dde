package app.home.recommend

import android.view.View
import app.screensaver.ScreensaverManager
import app.settings.IgnoreListLambda
import app.settings.HtmlDocumentDialog
import app.ui.misc.ThemeColors
import app.boost.overlay.ActionMenuDialog
import app.settings.SmartCleanAnimationLambda
import app.filebrowser.OpenFileDialog
import com.google.android.exoplayer2.ui.a_2
import com.google.android.exoplayer2.ui.d
import com.google.android.exoplayer2.ui.g_2
import com.google.android.exoplayer2.ui.i0
import com.google.android.exoplayer2.ui.l0
import com.google.android.exoplayer2.ui.m0
import com.google.android.exoplayer2.ui.n0
import com.google.android.exoplayer2.ui.q0
import com.google.android.exoplayer2.ui.t0
import com.google.android.exoplayer2.ui.v0
import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog
import com.sydavex.launcher.ui.screensaver.ScreensaverView
import com.sydavex.launcher.ui.settings.CleanCountAnimator
import com.sydavex.launcher.ui.settings.NetworkDetectPanel
import com.sydavex.launcher.ui.settings.ScreensaverPanel
import com.sydavex.launcher.ui.settings.SmartCleanPanel
import com.sydavex.launcher.ui.settings.ThemeAppearancePanel
import com.sydavex.launcher.ui.settings.ToolsPanel
import com.sydavex.launcher.ui.settings.WifiDetailPanel
import com.sydavex.launcher.ui.tools.FileManagerScreen
import com.sydavex.launcher.ui.tools.WeatherScreen
import com.sydavex.launcher.ui.tools.filemanager.model.MainTab
import com.sydavex.launcher.ui.tools.filemanager.viewers.AudioPlayerOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.VideoPlayerOverlay
import w1.c_2

/** Click listener shared by several views; [kind] selects the action performed on [target]. */
class ClickRouter(val kind: Int, val target: Any) : View.OnClickListener {
    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        when (kind) {
            0 -> (target as SlotChoiceDialog).dismiss()
            1 -> (target as FileManagerScreen).selectTab(MainTab.PUSH)
            2 -> {
                val screen = target as WeatherScreen
                screen.refreshAction.invoke()
                screen.showWeather(screen.provider.loadWeather())
            }
            3 -> {
                val dialog = target as OpenFileDialog
                val checked = !dialog.defaultChecked
                dialog.defaultChecked = checked
                val indicator = dialog.defaultCheckIndicator
                if (indicator.checked != checked) {
                    indicator.checked = checked
                    indicator.invalidate()
                }
            }
            4 -> (target as AudioPlayerOverlay).close()
            5 -> (target as VideoPlayerOverlay).close()
            6 -> (target as ActionMenuDialog).dismiss()
            7 -> (target as ShortcutAppPickerDialog).dismiss()
            8 -> {
                val holder = target as g_2
                val position = holder.b()
                val controlView = holder.`this$0`
                // Rows 0 and 1 open a sub-list; any other row closes the settings window.
                if (position == 0) {
                    val subAdapter = controlView.l0
                    subAdapter.d = controlView.n0
                    subAdapter.e = controlView.q0
                    controlView.i0 = 0
                    controlView.d(subAdapter)
                } else if (position == 1) {
                    controlView.i0 = 1
                    controlView.d(controlView.v0)
                } else {
                    controlView.m0.dismiss()
                }
            }
            9 -> {
                val adapter = target as a_2
                val controlView = adapter.`this$0$`
                val trackSelector = controlView.t0
                if (trackSelector != null) {
                    val builder = c_2.d_2(trackSelector.b())
                    for (i in 0 until adapter.d.size) {
                        val rendererIndex = adapter.d[i] as Int
                        builder.b(rendererIndex)
                        builder.d(rendererIndex, true)
                    }
                    controlView.t0!!.g(builder)
                    controlView.m0.dismiss()
                }
            }
            10 -> (target as ScreensaverView).onKeyPressed.invoke()
            11 -> (target as HtmlDocumentDialog).dismiss()
            12 -> (target as () -> Unit).invoke()
            13 -> (target as NetworkDetectPanel).startCheck(true)
            14 -> {
                val panel = target as ScreensaverPanel
                val store = panel.preferences
                store.setScreensaverType("curated")
                panel.refreshChecked()
                panel.curatedSource.invoke()
                ScreensaverManager.loadConfigAsync(store, IgnoreListLambda, panel.context)
            }
            15 -> {
                val panel = target as SmartCleanPanel
                val memoryRow = panel.memoryRow
                val cleanRow = panel.cacheRow
                val organizeRow = panel.backgroundAppsRow
                val headerRow = panel.headerRow
                val rotateAnimator = panel.spinAnimator
                // Ordinal 2 starts cleaning; ordinals 0 and 4 start a new scan.
                when (panel.state.ordinal) {
                    2 -> {
                        panel.state = SmartCleanPanel.CleanState.CLEANING
                        headerRow.setTitle("\u6b63\u5728\u6781\u901f\u6e05\u7406\u2026")
                        headerRow.setValue(null)
                        rotateAnimator.start()
                        organizeRow.setValue("\u6b63\u5728\u6574\u7406\u2026", true)
                        cleanRow.setValue("\u6b63\u5728\u6e05\u7406\u2026", true)
                        memoryRow.setValue("\u6b63\u5728\u91ca\u653e\u2026", true)
                        panel.onClean.invoke(CleanCountAnimator(panel))
                    }
                    0, 4 -> {
                        panel.state = SmartCleanPanel.CleanState.SCANNING
                        headerRow.setTitle("\u6b63\u5728\u6df1\u5ea6\u626b\u63cf\u2026")
                        headerRow.setValue(null)
                        panel.iconView.setColorFilter(ThemeColors.colorAccent)
                        rotateAnimator.start()
                        organizeRow.setStatusIcon(null)
                        organizeRow.setValue("\u626b\u63cf\u4e2d\u2026", true)
                        cleanRow.setStatusIcon(null)
                        cleanRow.setValue("\u7b49\u5f85\u626b\u63cf", true)
                        memoryRow.setStatusIcon(null)
                        memoryRow.setValue("\u7b49\u5f85\u626b\u63cf", true)
                        panel.onScan.invoke(SmartCleanAnimationLambda(panel))
                    }
                }
            }
            16 -> (target as ThemeAppearancePanel).applyMode("dark")
            17 -> (target as ToolsPanel).systemInfo.invoke()
            else -> (target as WifiDetailPanel).onBack.invoke()
        }
    }
}
