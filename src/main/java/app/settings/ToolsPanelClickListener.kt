/*
 * Click listener for tool rows: kind 0 (网络检测) runs the panel's diagnostics and any other kind
 * (重启桌面) its restart action.
 */
package app.settings

import android.view.View
import com.sydavex.launcher.ui.settings.ToolsPanel

/** 工具面板行的点击监听器 */
class ToolsPanelClickListener(
    private val panel: ToolsPanel,
    kind: Int,
) : View.OnClickListener {
    private val type: Int = kind

    override fun onClick(v: View) {
        when (type) {
            0 -> panel.diagnostics()
            else -> panel.cleaner()
        }
    }
}
