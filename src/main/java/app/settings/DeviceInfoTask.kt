/*
 * Runs one of three deferred steps on a DeviceInfoPanel, chosen by kind. Kind 0 replaces a
 * leftover loading placeholder on the device-number row. Kind 1 fills the channel row from saved
 * install preferences. Any other value posts a kind-1 task and focuses the first row.
 */
package app.settings

import android.content.Context
import com.sydavex.launcher.ui.settings.DeviceInfoPanel

// DeviceInfoPanel deferred steps: loading-placeholder fallback, channel label,
// first-row focus.
public class DeviceInfoTask(
    private val panel: DeviceInfoPanel,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val row = panel.deviceNumberRow
                // Still showing the loading placeholder: show a dash instead.
                if (row.currentValue == "获取中…") {
                    row.setValue("\u2014", true)
                }
            }
            1 -> {
                panel.channelRow?.let { row ->
                    val prefs = panel.context.getSharedPreferences(
                        "xile_install_attribution",
                        Context.MODE_PRIVATE,
                    )
                    // A missing, empty or whitespace-only saved channel becomes "default", so "
                    // tv01 " shows as "tv01" and "   " shows as "default".
                    val channel = prefs.getString("install_channel", null)
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?: "default"
                    row.setValue(channel)
                }
            }
            else -> {
                // The channel step is queued rather than run inline, so focus is requested now and
                // the label is filled on a later pass of the panel's message queue.
                panel.post(DeviceInfoTask(panel, 1))
                panel.versionRow.requestFocus()
            }
        }
    }
}
