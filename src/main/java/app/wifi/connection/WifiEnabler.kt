/*
 * Attempts to switch WiFi on through WifiManager. Success combines the call's result with two
 * probes: whether a WiFi settings activity resolves, and whether the app has the system flag.
 */
package app.wifi.connection

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings

/**
 * Tries to switch WiFi on.
 *
 * On Android 10 and later, when a WiFi settings screen exists, only a system app can succeed.
 * Without a WiFi settings screen the result is always true.
 */
object WifiEnabler {
    fun enableWifi(context: Context): Boolean {
        val appContext = context.applicationContext
        // Any exception from the package manager counts as no settings screen.
        val hasWifiSettingsPage = runCatching {
            appContext.packageManager.resolveActivity(
                Intent(Settings.ACTION_WIFI_SETTINGS), PackageManager.MATCH_DEFAULT_ONLY
            )?.activityInfo != null
        }.getOrDefault(false)
        val systemApp = runCatching {
            val appInfo = appContext.packageManager.getApplicationInfo(appContext.packageName, 0)
            (appInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
        }.getOrDefault(false)
        // On API 29 and later, setWifiEnabled has no effect for non-system apps, so the call is
        // skipped.
        if (Build.VERSION.SDK_INT >= 29 && hasWifiSettingsPage && !systemApp) {
            return false
        }
        val setOk = runCatching {
            (appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                ?.setWifiEnabled(true) == true
        }.getOrDefault(false)
        return if (Build.VERSION.SDK_INT >= 29 && hasWifiSettingsPage) {
            setOk && systemApp
        } else {
            // Example: below API 29 with a settings screen the result is just setOk; with no
            // settings screen it is true even when setOk is false.
            setOk || !hasWifiSettingsPage
        }
    }
}
