package app.settings

import com.sydavex.launcher.ui.settings.BootStartupPanel

/** Posted work of BootStartupPanel: kinds 0 and 2 build the next batch of rows, 1 builds it and then scrolls to the current app. */
class PanelActionRunnable(private val panel: BootStartupPanel, private val kind: Int) : Runnable {
    override fun run() {
        panel.loadNextBatch()
        if (kind == 1) panel.scrollToCurrentApp()
    }
}
