/*
 * Posted task that scrolls the sidebar so the given row layout comes into view.
 */
package app.settings

import android.widget.FrameLayout
import com.sydavex.launcher.ui.settings.SettingsSidebar

// ── SettingsSidebar 行任务 ──

class SidebarRowRunnable(
    private val sidebar: SettingsSidebar,
    private val layout: FrameLayout,
    kind: Int,
) : Runnable {

    private val type: Int = kind

    override fun run() {
        // Every kind ends in the same scroll call.
        when (type) {
            0 -> sidebar.scrollToView(layout)
            1 -> sidebar.scrollToView(layout)
            else -> sidebar.scrollToView(layout)
        }
    }
}
