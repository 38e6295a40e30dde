/*
 * Handles the Wi‑Fi switch. It decides whether a toggle needs any action, then tries WifiManager
 * and falls back to shell commands. Progress is reported through the controller's listener. It
 * changes the controller's pendingEnabled, its request generation, its handler queue and the
 * shared network cache. A failure sets the switch row back to its previous state. The fallback
 * commands run synchronously, so the caller waits for each process it starts.
 */
package app.settings

import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import app.boost.ShellExecutor
import app.wifi.connection.WifiNetworkSnapshot
import com.sydavex.launcher.platform.network.Outcome
import com.sydavex.launcher.platform.network.WifiConnectionController
import com.sydavex.launcher.ui.settings.SettingsSwitchRow
import com.sydavex.launcher.ui.settings.WifiSettingsPanel

// ── Wi‑Fi 开关 lambda ──

class WifiToggleHandler(
    private val panel: WifiSettingsPanel,
    private val row: SettingsSwitchRow,
) : (Boolean) -> Unit {

    companion object {
        private const val ENABLE_CMD = "enable"
        private const val DISABLE_CMD = "disable"
    }

    override fun invoke(value: Boolean) {
        val controller = panel.connectionController
        val wifiState = controller.wifiManager.wifiState
        val result: Outcome
        // With no toggle in flight, a request that matches the current or transitional radio state
        // only produces a Pending result and changes nothing.
        if (value &&
            (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) &&
            controller.wifiEnabledOverride == null
        ) {
            result = Outcome.Pending("正在打开 Wi\u2011Fi…")
        } else if (!value &&
            (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_DISABLING) &&
            controller.wifiEnabledOverride == null
        ) {
            result = Outcome.Pending("正在关闭 Wi\u2011Fi…")
        } else {
            controller.wifiEnabledOverride = value
            controller.scanGeneration.incrementAndGet()
            // Removes pending work and the scheduled check and refresh runnables, so none left
            // from the previous request run after the new target is recorded.
            controller.resetConnectionState()
            controller.handler.removeCallbacks(controller.scanTimeoutTask)
            controller.handler.removeCallbacks(controller.periodicScanTask)
            if (!value) {
                val cache = WifiConnectionController.scanCache
                // The shared cache is cleared under its own lock before listeners receive the
                // disabled snapshot with an empty network list.
                synchronized(cache) {
                    cache.clear()
                }
                controller.listener?.onSnapshot(
                    WifiNetworkSnapshot(false, controller.isEthernetConnected(), false, emptyList()),
                )
            } else {
                controller.listener?.onSnapshot(
                    WifiNetworkSnapshot(true, controller.isEthernetConnected(), true, emptyList()),
                )
            }
            var applied = false
            try {
                // A throw from setWifiEnabled is treated like a false return and sends the request
                // to the command-line path.
                applied = controller.wifiManager.setWifiEnabled(value)
            } catch (e: Throwable) {
                // 系统拒绝时改用命令行切换
            }
            if (!applied) {
                val command = if (value) ENABLE_CMD else DISABLE_CMD
                // ShellExecutor is tried first. Only if it is unavailable or exits non-zero are
                // the two commands run directly, stopping at the first one that exits with 0.
                applied = if (ShellExecutor.isRoot() &&
                    ShellExecutor.runAsRoot(1000L, "svc wifi $command").exitCode == 0
                ) {
                    true
                } else {
                    val fallbacks = arrayOf(
                        arrayOf("svc", "wifi", command),
                        arrayOf("cmd", "wifi", "set-wifi-enabled", command),
                    )
                    var done = false
                    for (args in fallbacks) {
                        var process: Process? = null
                        try {
                            process = Runtime.getRuntime().exec(args)
                            if (process.waitFor() == 0) {
                                done = true
                                break
                            }
                        } catch (e: Throwable) {
                            // 尝试下一条命令
                        } finally {
                            process?.let(ShellExecutor::release)
                        }
                    }
                    done
                }
            }
            if (applied) {
                result = Outcome.Pending(if (value) "正在打开 Wi\u2011Fi…" else "正在关闭 Wi\u2011Fi…")
            } else {
                // On failure the pending target is cleared and the generation is bumped again.
                // Listeners then get the real state: only WIFI_STATE_ENABLED counts as on, so
                // ENABLING is reported as off with no networks.
                controller.wifiEnabledOverride = null
                controller.scanGeneration.incrementAndGet()
                val enabled = controller.wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED
                controller.listener?.onSnapshot(
                    WifiNetworkSnapshot(
                        enabled,
                        controller.isEthernetConnected(),
                        false,
                        if (enabled) controller.getVisibleNetworks() else emptyList(),
                    ),
                )
                val info = controller.appContext.packageManager
                    .resolveActivity(Intent("android.settings.WIFI_SETTINGS"), PackageManager.MATCH_DEFAULT_ONLY)
                // The settings shortcut is offered only when some activity resolves for the system
                // Wi‑Fi settings intent.
                val canOpenSettings = info?.activityInfo != null
                result = Outcome.Failure(
                    "系统限制应用直接${if (value) "开启" else "关闭"} Wi\u2011Fi，请使用系统设置",
                    canOpenSettings,
                )
            }
        }
        // Only a Failure reverts the switch. For example, enabling with setWifiEnabled returning
        // false and every command failing unchecks the row, shows the 开启 message and, if an
        // activity resolved, opens settings.
        if (result is Outcome.Failure) {
            row.setCheckedState(!value)
            panel.onMessage(result.message)
            if (result.openSystemSettings) {
                panel.onOpenSystemSettings()
            }
        }
    }
}
