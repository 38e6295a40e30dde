/*
 * Task that hands a captured connection Outcome to WifiSettingsPanel.handleConnectionResult. Both
 * kinds make the same call.
 */
package app.settings

import com.sydavex.launcher.platform.network.Outcome
import com.sydavex.launcher.ui.settings.WifiSettingsPanel

class WifiResultRunnable(
    private val panel: WifiSettingsPanel,
    private val result: Outcome,
    kind: Int,
) : Runnable {
    private val type: Int = kind

    override fun run() {
        when (type) {
            0 -> WifiSettingsPanel.handleConnectionResult(panel, result)
            else -> WifiSettingsPanel.handleConnectionResult(panel, result)
        }
    }

}
