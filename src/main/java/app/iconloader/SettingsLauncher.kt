/*
 * Tries a fixed fallback chain of intents to open a device settings screen and stops at the first
 * one that starts. Every attempt goes through startActivitySafely, which turns any launch
 * exception into false, so the chain moves on instead of crashing. openNetworkSettings tries
 * network-specific screens first and then defers to openSettings for general settings.
 */
package app.iconloader

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

/**
 * Открывает экран настроек устройства, перебирая известные активити,
 * системные действия и пакеты настроек разных производителей.
 */
class SettingsLauncher(val context: Context) {

    /** Запускает [intent] с NEW_TASK; вернёт true при успехе. */
    fun startActivitySafely(intent: Intent): Boolean =
        try {
            // NEW_TASK is added because starting an activity from a non-activity context requires
            // it; any exception, such as a missing activity, is mapped to false.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
        } catch (e: Exception) {
            false
        }

    fun openNetworkSettings(): Boolean {
        // Explicit components are tried first, in list order; a package that is not installed just
        // fails, and the loop continues.
        for ((pkg, cls) in networkActivities) {
            val intent = Intent().setComponent(ComponentName(pkg, cls))
            if (startActivitySafely(intent)) return true
        }
        // Next come system actions from most to least specific: Wi-Fi, then wireless, then general
        // settings.
        for (action in arrayOf(
            Settings.ACTION_WIFI_SETTINGS,
            Settings.ACTION_WIRELESS_SETTINGS,
            Settings.ACTION_SETTINGS,
        )) {
            if (startActivitySafely(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))) return true
        }
        return openSettings()
    }

    fun openSettings(): Boolean {
        // The generic settings action is tried before any hardcoded component, so on most devices
        // the chain ends here.
        if (startActivitySafely(Intent(Settings.ACTION_SETTINGS))) return true
        for ((pkg, cls) in settingsActivities) {
            val intent = Intent().setComponent(ComponentName(pkg, cls))
            if (startActivitySafely(intent)) return true
        }
        val pm: PackageManager = context.packageManager
        // Looks up which package handles the settings action and launches its main entry. Lookup
        // errors or a blank package name skip this step. The return inside also leaves
        // openSettings itself, because also is inline.
        runCatching {
            pm.resolveActivity(Intent(Settings.ACTION_SETTINGS), 0)?.activityInfo?.packageName
        }.getOrNull()?.takeUnless { it.isBlank() }?.let { defaultPackage ->
            pm.getLaunchIntentForPackage(defaultPackage)?.also {
                if (startActivitySafely(it)) return true
            }
        }
        // Last resort: vendor settings apps in list order. Packages without a launch intent are
        // skipped.
        for (packageName in settingsPackages) {
            pm.getLaunchIntentForPackage(packageName)?.also {
                if (startActivitySafely(it)) return true
            }
        }
        return false
    }

    companion object {
        private val wifiDisplayActivities: List<Pair<String, String>> = listOf(
            "com.android.settings" to "com.android.settings.Settings\$WifiDisplaySettingsActivity",
            "com.android.tv.settings" to "com.android.tv.settings.connectivity.WifiDisplaySettingsActivity",
            "com.android.tv.settings" to "com.android.tv.settings.device.display.DisplayActivity",
        )

        val networkActivities: List<Pair<String, String>> = listOf(
            "com.stv.globalsetting" to "com.stv.globalsetting.activity.NetworkActivity",
            "com.android.tv.settings" to "com.android.tv.settings.connectivity.NetworkActivity",
        )

        val settingsActivities: List<Pair<String, String>> = listOf(
            "com.android.settings" to "com.android.settings.Settings",
            "com.android.tv.settings" to "com.android.tv.settings.MainSettings",
            "com.stv.globalsetting" to "com.stv.globalsetting.MainActivity",
        )

        val settingsPackages: List<String> = listOf(
            "com.android.tv.settings",
            "com.android.settings",
            "com.android.setting",
            "tv.icntv.vendor",
            "com.skyworthdigital.settings",
            "com.xiaomi.mitv.settings",
            "com.xgimi.settings",
            "com.tcl.settings",
            "com.chinaunicom.setting",
            "com.eternal.btvsettings",
            "com.fiberhome.settings",
            "net.sunniwell.app.swsettings",
            "com.stv.globalsetting",
        )
    }
}
