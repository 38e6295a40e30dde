/*
 * Runnable that carries one Boolean flag to a target chosen by kind. Kind 0 applies a home-top-bar
 * update to a LauncherActivity; kinds 1 and 2 forward the flag to a Boolean callback. Any other
 * kind runs the city-list sync for a WeatherCitySync. The sync stops
 * early when offline or when the fetch fails, then compares the server version with the one stored
 * in preferences. It writes the new JSON and version only when parsing yields provinces. The
 * finally block clears inFlight on every exit, including early returns and exceptions.
 */
package app.launcher.callbacks

import app.numeric.isActivityAlive
import app.wifi.connection.ConnectivityChecker
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.core.log.Logger
import weather.ChinaCityCatalog
import weather.WeatherCitySync

internal class WeatherCitySyncTask(
    private val kind: Int,
    private val target: Any,
    private val flag: Boolean,
) : Runnable {
    /**
     * Shorthand for kind 1, wrapping a Boolean callback.
     */
    constructor(callback: (Boolean) -> Any?, flag: Boolean) : this(1, callback, flag)

    override fun run() {
        when (kind) {
            0 -> {
                val c1 = target as LauncherActivity
                val update = flag
                // dismissed is reset before the liveness check, so it is cleared even when the
                // activity is no longer alive.
                c1.dismissed = false
                if (!c1.isActivityAlive()) return
                c1.desktopFlag = update
                // Refresh only happens on a change: flag true with homeEntryPending false
                // refreshes, while equal values skip it, as does a missing home screen.
                if (c1.homeScreen != null && c1.homeEntryPending != update) {
                    c1.refreshHome()
                }
            }
            1, 2 -> {
                @Suppress("UNCHECKED_CAST")
                (target as (Boolean) -> Any?).invoke(flag)
            }
            else -> {
                val c1 = target as WeatherCitySync
                val update = flag
                try {
                    if (!ConnectivityChecker.isOnline(c1.appContext)) {
                        if (Logger.isLoggable(1)) {
                            val message = runCatching { "Device offline, keeping local city cache without network request" }
                                .getOrElse { "<log message evaluation failed: ${it.message}>" }
                        }
                        return
                    }
                    
                    ChinaCityCatalog.getCities(c1.preferences, c1.appContext)
                    // A true flag sends an empty version instead of the stored one; null results
                    // from getString become empty strings.
                    val localVersion = if (update) "" else (c1.preferences.launcherPrefs.getString("weather_cities_version", "") ?: "")
                    val localJson = c1.preferences.launcherPrefs.getString("weather_cities_json", "") ?: ""
                    val isLocalEmpty = localJson.isBlank()
                    
                    // Any exception from fetchCities becomes null and is treated like a failed
                    // call, leaving preferences and cache untouched.
                    val result = runCatching {
                        c1.api.fetchCities(localVersion)
                    }.getOrNull()
                    
                    if (result == null) {
                        if (Logger.isLoggable(3)) {
                            val message = runCatching { "Weather cities sync network call failed, keeping local cache" }
                                .getOrElse { "<log message evaluation failed: ${it.message}>" }
                        }
                        return
                    }
                    
                    // Updates only when the result is not marked not-modified and the local JSON
                    // is blank, the server version is blank, or the versions differ. For example,
                    // local 5, server 5 and cached JSON take the else branch; with flag true the
                    // local version is empty, so server 5 differs and updates.
                    if (!result.notModified && (isLocalEmpty || result.version.isBlank() || result.version != localVersion)) {
                        // Blank JSON, or JSON that parses to no provinces, leaves both preferences
                        // and the in-memory cache unchanged.
                        if (result.json.isNotBlank()) {
                            val provinces = ChinaCityCatalog.parseProvinces(result.json)
                            if (provinces.isNotEmpty()) {
                                val pList = provinces
                                if (pList.isNotEmpty()) {
                                    ChinaCityCatalog.cachedCities = pList
                                }
                                // The in-memory cache is replaced first, then JSON and version are
                                // saved through two separate apply calls.
                                c1.preferences.launcherPrefs.edit().putString("weather_cities_json", result.json).apply()
                                c1.preferences.launcherPrefs.edit().putString("weather_cities_version", result.version).apply()
                                if (Logger.isLoggable(2)) {
                                    val message = runCatching {
                                        "Weather cities updated to version ${result.version}: parsed ${pList.size} provinces into cache"
                                    }.getOrElse { "<log message evaluation failed: ${it.message}>" }
                                }
                            }
                        }
                    } else if (Logger.isLoggable(2)) {
                        val message = runCatching {
                            "Weather cities version is latest (${result.version}), not modified. Zero payload downloaded, 100% traffic saved."
                        }.getOrElse { "<log message evaluation failed: ${it.message}>" }
                    }
                } finally {
                    c1.inFlight.set(false)
                }
            }
        }
    }
}
