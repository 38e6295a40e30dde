/*
 * Runs one of two deferred actions. Kind 0 focuses the theme row that matches the stored theme
 * mode. Kind 1 focuses the net-speed row of the tools panel. The target is stored as Any and cast
 * in run, so it must match the kind it was built with.
 */
package app.settings

import com.sydavex.launcher.ui.settings.SettingsContentPanel
import com.sydavex.launcher.ui.settings.ThemeAppearancePanel
import com.sydavex.launcher.ui.settings.ToolsPanel

// ── 面板焦点请求与事件分发任务 ──

class PanelFocusRunnable : Runnable {

    private val target: Any
    private val type: Int

    constructor(panel: SettingsContentPanel, kind: Int) {
        type = kind
        target = panel
    }

    override fun run() {
        when (type) {
            0 -> (target as ThemeAppearancePanel).apply {
                // Unknown or missing mode values fall through to focusing the light row.
                when (preferences.getSettingsThemeMode()) {
                    "dark" -> darkRow.requestFocus()
                    "auto" -> autoRow.requestFocus()
                    else -> lightRow.requestFocus()
                }
            }
            else -> (target as ToolsPanel).apply {
                netSpeedRow.requestFocus()
            }
        }
    }
}
