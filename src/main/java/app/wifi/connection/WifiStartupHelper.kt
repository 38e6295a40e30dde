/*
 * Performs a one-time WiFi bring-up at startup. It turns WiFi on if needed, then asks WifiManager
 * to reconnect unless the connection info already shows a named access point. Each step goes
 * through evaluateLogMessage, which builds the text only for levels that Logger reports as
 * loggable.
 */
package app.wifi.connection

import android.content.Context
import android.net.wifi.WifiManager
import com.sydavex.launcher.core.log.Logger

/** Enables WiFi and reconnects to a known access point once per process start. */
object WifiStartupHelper {
    @Volatile
    private var startupDone = false

    /**
     * Switches WiFi on if it is off and calls reconnect() when no access point is connected.
     * Errors are swallowed.
     */
    fun autoConnectOnStartup(context: Context) {
        // Runs only on the first call.
        if (startupDone) return
        // Set before any work, so a failed or aborted attempt is never repeated in this process.
        startupDone = true
        try {
            // Without a WifiManager the method returns with startupDone already set.
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return
            if (!wifiManager.isWifiEnabled) {
                evaluateLogMessage(2) { "WiFi is disabled on device startup, auto enabling..." }
                val setEnabled = wifiManager.setWifiEnabled(true)
                evaluateLogMessage(2) { "setWifiEnabled(true) returned $setEnabled, isWifiEnabled=${wifiManager.isWifiEnabled}" }
            }
            val connectionInfo = wifiManager.connectionInfo
            // Counts as connected only when both BSSID and SSID are present and the SSID is not
            // the "<unknown ssid>" placeholder that WifiManager reports when no network is known.
            val isConnected = connectionInfo != null &&
                !connectionInfo.bssid.isNullOrBlank() &&
                !connectionInfo.ssid.isNullOrBlank() &&
                !connectionInfo.ssid.contains("unknown ssid")
            if (isConnected) {
                evaluateLogMessage(1) { "WiFi already connected to ${connectionInfo.ssid}, no reconnect needed" }
            } else {
                evaluateLogMessage(1) { "WiFi is not connected to any AP, attempting reconnect()..." }
                val reconnectResult = wifiManager.reconnect()
                evaluateLogMessage(1) { "wifiManager.reconnect() result=$reconnectResult" }
            }
        } catch (e: Throwable) {
            evaluateLogMessage(3) { "Failed to auto-enable/connect WiFi: ${e.message}" }
        }
    }

    /**
     * Evaluates a log message when [level] is loggable; a message that throws is replaced
     * by a placeholder text. The text itself is not written anywhere.
     */
    private inline fun evaluateLogMessage(level: Int, message: () -> Any?) {
        if (!Logger.isLoggable(level)) return
        // runCatching keeps a throwing message lambda from escaping into the caller's try block.
        runCatching { message()?.toString() ?: "" }
            .getOrElse { "<log message evaluation failed: ${it.message}>" }
    }
}

private const val TAG = "WifiStartup"
