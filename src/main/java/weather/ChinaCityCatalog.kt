/*
 * Builds and caches the province and city list and looks entries up in it. getCities first parses
 * JSON stored under weather_cities_json. Failing that, it reads a bundled asset, parses it, saves
 * it and its version back to preferences, then caches a non-empty result for the whole process.
 * parseProvinces tolerates malformed input by skipping bad entries. The two finders search a list
 * the caller passes in, matching either by suffix-stripped names or by exact location id.
 */
package weather

import android.content.Context
import android.util.Log
import app.launcher.DesktopConfigStore
import com.sydavex.launcher.core.log.Logger
import org.json.JSONObject

object ChinaCityCatalog {
    /**
     * Volatile so the unlocked fast path in getCities sees a list published under the lock. An
     * empty list is stored but never served as a cache hit.
     */
    @Volatile var cachedCities: List<Province>? = null
    /**
     * Used by getCities when the caller passes no context.
     */
    @Volatile var appContext: Context? = null

    /**
     * Blank or unparseable text, or a missing provinces array, yields an empty list. Cities
     * without locationId or name are dropped, and so are provinces without a name or any valid
     * city. shortName defaults to name and a missing adcode becomes an empty string. For example,
     * province "X" with city {locationId "1", name "A"} gives Province(X, [ChinaCity(A, 1, "",
     * A)]).
     */
    fun parseProvinces(json: String): List<Province> {
        if (json.isBlank()) return emptyList()
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return emptyList()
        val provArr = root.optJSONArray("provinces") ?: return emptyList()
        val result = mutableListOf<Province>()
        for (i in 0 until provArr.length()) {
            val pObj = provArr.optJSONObject(i) ?: continue
            val cityArr = pObj.optJSONArray("cities") ?: continue
            val cities = mutableListOf<ChinaCity>()
            for (j in 0 until cityArr.length()) {
                val cObj = cityArr.optJSONObject(j) ?: continue
                val locationId = cObj.optString("locationId")
                val name = cObj.optString("name")
                val shortName = cObj.optString("shortName", "").ifBlank { name }
                if (locationId.isBlank() || name.isBlank()) continue
                cities.add(ChinaCity(name, locationId, cObj.optString("adcode"), shortName))
            }
            val provName = pObj.optString("name")
            if (provName.isNotBlank() && cities.isNotEmpty()) {
                result.add(Province(provName, cities))
            }
        }
        return result
    }

    fun getCities(preferences: DesktopConfigStore, context: Context?): List<Province> {
        // Double-checked: the second check inside the lock stops two threads from both parsing
        // when they race past this one.
        cachedCities?.takeIf { it.isNotEmpty() }?.let { return it }
        synchronized(this) {
            cachedCities?.takeIf { it.isNotEmpty() }?.let { return it }
            val json = preferences.launcherPrefs.getString("weather_cities_json", "") ?: ""
            var provinces = parseProvinces(json)
            // Falls back to the bundled asset only when the stored JSON is missing or yields no
            // provinces. The context argument wins over appContext; with neither, the empty list
            // is cached and the next call retries.
            if (provinces.isEmpty()) {
                val ctx = context ?: appContext
                if (ctx != null) {
                    val bundled = readBundledCitiesJson(ctx)
                    if (bundled.isNotBlank()) {
                        provinces = parseProvinces(bundled)
                        if (provinces.isNotEmpty()) {
                            val version = runCatching { JSONObject(bundled).optString("version", "") }
                                .getOrElse { "20250620" }
                            // Persisting is best effort: any failure here is swallowed, and the
                            // parsed provinces are still returned and cached.
                            runCatching {
                                preferences.launcherPrefs.edit().putString("weather_cities_json", bundled).apply()
                                if (version.isNotBlank()) {
                                    preferences.launcherPrefs.edit()
                                        .putString("weather_cities_version", version)
                                        .apply()
                                }
                            }
                            if (Logger.isLoggable(Log.VERBOSE)) {
                                Logger.v(
                                    "ChinaCityCatalog",
                                    "Loaded ${provinces.size} provinces from bundled asset fallback (version=$version)"
                                )
                            }
                        }
                    }
                }
            }
            cachedCities = provinces
            return provinces
        }
    }

    /**
     * Province match tries the normalized province name first, then the first province holding a
     * city with the normalized city name. If the city itself is not found, the province's first
     * city is returned, so ("广东省", "X市") yields the first city of the province named 广东. The
     * result is null only when no province matches or the matched one has no cities.
     */
    fun findByProvinceAndCity(
        provinceName: String,
        cityName: String,
        provinces: List<Province>
    ): Pair<Province, ChinaCity>? {
        val pNorm = normalizeName(provinceName)
        val cNorm = normalizeName(cityName)
        val province = provinces.firstOrNull { normalizeName(it.name) == pNorm }
            ?: provinces.firstOrNull { p ->
                cNorm.isNotBlank() && p.cities.any { normalizeName(it.name) == cNorm }
            } ?: return null
        val city = province.cities.firstOrNull { normalizeName(it.name) == cNorm }
            ?: province.cities.firstOrNull()
            ?: return null
        return province to city
    }

    /**
     * Linear scan in list order that returns the first exact locationId match. Blank ids return
     * null without scanning.
     */
    fun findCityById(locationId: String, provinces: List<Province>): Pair<Province, ChinaCity>? {
        if (locationId.isBlank()) return null
        for (province in provinces) {
            val city = province.cities.firstOrNull { it.locationId == locationId }
            if (city != null) return province to city
        }
        return null
    }

    /**
     * Strips each listed suffix at most once, in list order, and never when the suffix is the
     * whole name. Longer suffixes come first, so "广西壮族自治区" loses "壮族自治区" and becomes "广西". "北京市"
     * becomes "北京", while "市" alone stays "市".
     */
    private fun normalizeName(name: String): String {
        var s = name.trim()
        for (suffix in listOf("特别行政区", "壮族自治区", "回族自治区", "维吾尔自治区", "自治区", "省", "市", "地区")) {
            if (s.endsWith(suffix) && s.length > suffix.length) {
                s = s.removeSuffix(suffix)
            }
        }
        return s
    }

    /**
     * Any failure opening or reading the asset yields an empty string, which getCities treats as
     * no fallback.
     */
    private fun readBundledCitiesJson(context: Context): String =
        runCatching {
            context.assets.open("weather/china_cities_default.json").bufferedReader().use { it.readText() }
        }.getOrDefault("")
}
