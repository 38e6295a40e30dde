/*
 * Runs one of three deferred actions. Kind 0 focuses the theme row that matches the stored theme
 * mode. Kind 1 focuses the net-speed row of the tools panel. The media binding constructor always
 * sets kind 2, which selects a period on the binding's event hub and then notifies every hub
 * listener. The target is stored as Any and cast in run, so it must match the kind it was built
 * with.
 */
package app.settings

import com.google.common.collect.Iterables
import com.sydavex.launcher.ui.settings.SettingsContentPanel
import com.sydavex.launcher.ui.settings.ThemeAppearancePanel
import com.sydavex.launcher.ui.settings.ToolsPanel
import media.session.MediaSessionHost

// ── 面板焦点请求与事件分发任务 ──

class PanelFocusRunnable : Runnable {

    private val target: Any
    private val type: Int

    constructor(panel: SettingsContentPanel, kind: Int) {
        type = kind
        target = panel
    }

    // 其余参数不参与执行
    constructor(binding: MediaSessionHost.MediaSessionBinding, value: Int, first: Long, second: Long) {
        // This constructor fixes the kind, so run always takes the media branch for it.
        type = 2
        target = binding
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
            1 -> (target as ToolsPanel).apply {
                netSpeedRow.requestFocus()
            }
            else -> {
                val mediaBinding = target as MediaSessionHost.MediaSessionBinding
                val queue = mediaBinding.eventHub
                val state = queue.periodTracker
                // An empty period list passes null instead of calling Iterables.getLast on it.
                queue.selectPeriod(if (state.periods.isEmpty()) null else Iterables.getLast(state.periods))
                // Listeners are notified only after the selection has been made.
                for (listener in queue.listeners) {
                    listener.onEvent()
                }
            }
        }
    }
}
