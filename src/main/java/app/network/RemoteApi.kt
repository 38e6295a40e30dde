/*
 * Keeps a Context, an OkHttp client and a base URL, with static helpers that read loosely typed JSON
 * fields and format temperatures for display.
 */
package app.network

import android.content.Context
import okhttp3.OkHttpClient
import org.json.JSONObject

class RemoteApi(
    val context: Context,
    val httpClient: OkHttpClient?,
    val baseUrl: String
) {

    companion object {
        fun formatTemperature(temperature: Double, unit: String): String {
            // NaN, which optLenientDouble returns for absent or unparsable values, shows as a
            // placeholder instead of a number.
            if (temperature.isNaN()) return "--\u2103"
            // Blank or Celsius-style units share one sign; any other unit text is appended as
            // given.
            val displayUnit = if (unit == "\u00b0C" ||
                unit.equals("celsius", ignoreCase = true) ||
                unit == "C" ||
                unit.isBlank()
            ) {
                "\u2103"
            } else {
                unit
            }
            return buildString {
                // Math.rint rounds half to even, so 2.5 shows as 2 and 3.5 as 4.
                append(Math.rint(temperature).toInt())
                append(displayUnit)
            }
        }

        fun optLenientDouble(json: JSONObject, key: String): Double {
            if (!json.has(key) || json.isNull(key)) return Double.NaN
            return when (val v = json.opt(key)) {
                is Number -> v.toDouble()
                is String -> {
                    // A string like "12.5" parses to 12.5, while "abc" gives NaN rather than
                    // throwing.
                    v.toDoubleOrNull() ?: Double.NaN
                }
                else -> json.optDouble(key, Double.NaN)
            }
        }

        fun optTrimmedString(json: JSONObject, key: String): String {
            if (!json.has(key) || json.isNull(key)) return ""
            return json.opt(key)?.toString().orEmpty().trim()
        }
    }

}
