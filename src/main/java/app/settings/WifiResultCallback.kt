/*
 * Receives a connection Outcome and posts a WifiResultRunnable to the panel, so the result is
 * handled on the view's UI thread instead of the caller's.
 */
package app.settings

import com.sydavex.launcher.platform.network.Outcome
import com.sydavex.launcher.ui.settings.WifiSettingsPanel

/** 回调桥接 */
class WifiResultCallback(
    private val panel: WifiSettingsPanel,
    kind: Int,
) : (Outcome) -> Unit {
    private val type: Int = kind

    override fun invoke(result: Outcome) {
        when (type) {
            0 -> panel.post(WifiResultRunnable(panel, result, 0))
            else -> panel.post(WifiResultRunnable(panel, result, 1))
        }
    }
}
