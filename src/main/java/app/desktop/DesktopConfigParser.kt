/*
 * Turns loosely typed backend JSON into DesktopBrandConfig. The helpers tolerate missing keys,
 * JSON null, the text "null", numbers or strings standing in for booleans, and sections sent as
 * JSON-encoded strings. parseBrandConfig looks in the brand section first, then in the top-level
 * object, then falls back to fixed defaults.
 */
package app.desktop

import java.util.Locale

import org.json.JSONObject

/**
 * Shared parser helpers for desktop config payloads.
 */
internal object DesktopConfigParser {

    /**
     * Returns the first key whose trimmed text is non-empty and not "null"; non-string values are
     * stringified, so 5 becomes "5".
     */
    fun getFirstNonEmptyString(obj: JSONObject, vararg keys: String): String {
        for (key in keys) {
            if (!obj.has(key) || obj.isNull(key)) continue
            val value = obj.opt(key)?.toString()?.trim().orEmpty()
            if (value.isNotEmpty() && !value.equals("null", ignoreCase = true)) return value
        }
        return ""
    }

    /**
     * Numbers are true when their integer part is non-zero, so 0.5 is false. Strings accept
     * 1/true/yes and 0/false/no in any case, and anything else gives fallback.
     */
    fun getBooleanOrDefault(obj: JSONObject, key: String, fallback: Boolean): Boolean {
        if (!obj.has(key) || obj.isNull(key)) return fallback
        return when (val value = obj.opt(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase(Locale.ROOT)) {
                "1", "true", "yes" -> true
                "0", "false", "no" -> false
                else -> fallback
            }
            else -> fallback
        }
    }

    /**
     * Accepts a nested object or a string holding one; a string not starting with "{", or one that
     * fails to parse, gives null instead of throwing.
     */
    fun getJsonObject(obj: JSONObject, key: String): JSONObject? {
        obj.optJSONObject(key)?.let { return it }
        val raw = obj.opt(key) ?: return null
        if (raw is String) {
            val text = raw.trim()
            if (text.startsWith("{")) {
                return runCatching { JSONObject(text) }.getOrNull()
            }
        }
        return null
    }

    /**
     * Value of the first key present in [obj]; empty when that value is null or "null",
     * null when none of the keys is present.
     */
    private fun getFirstPresentString(obj: JSONObject, vararg keys: String): String? {
        // The first present key ends the search even when its value is empty, so an explicit empty
        // name stays empty instead of falling back.
        for (key in keys) {
            if (!obj.has(key)) continue
            val value = obj.opt(key)
            if (value == null || (value is String && value.equals("null", ignoreCase = true)) || JSONObject.NULL == value) {
                return ""
            }
            return value.toString().trim()
        }
        return null
    }

    fun parseBrandConfig(obj: JSONObject): DesktopBrandConfig {
        // A missing or unreadable section becomes an empty object, so lookups fall through to
        // top-level keys or defaults.
        val brand = getJsonObject(obj, "brandConfig") ?: getJsonObject(obj, "brand") ?: JSONObject()
        val logoUrl = getFirstNonEmptyString(brand, "logoUrl", "logo", "logoImage").ifBlank {
            getFirstNonEmptyString(obj, "logo", "logoUrl", "logoImage")
        }

        // Booleans nest their fallbacks: an empty brand section with top-level showTitle "0" gives
        // false. The color and gradient fields are read only from the brand section.
        return DesktopBrandConfig(
            desktopName = getFirstPresentString(brand, "desktopName", "brandName", "customTitle", "name")
                ?: getFirstPresentString(obj, "brandName", "desktopName", "customTitle")
                ?: "喜乐桌面",
            showTitle = getBooleanOrDefault(brand, "showTitle", getBooleanOrDefault(obj, "showTitle", true)),
            colorMode = getFirstNonEmptyString(brand, "colorMode").ifBlank { "gradient" },
            solidColor = getFirstNonEmptyString(brand, "solidColor").ifBlank { "#FFFFFF" },
            activeGradientId = getFirstNonEmptyString(brand, "activeGradientId").ifBlank { "grad_gold" },
            customGradFrom = getFirstNonEmptyString(brand, "customGradFrom").ifBlank { "#FFE259" },
            customGradTo = getFirstNonEmptyString(brand, "customGradTo").ifBlank { "#FFA751" },
            showLogo = getBooleanOrDefault(brand, "showLogo", getBooleanOrDefault(obj, "showLogo", true)),
            logoUrl = logoUrl,
            localLogoPath = getFirstNonEmptyString(brand, "localLogoPath"),
            brandColor = getFirstNonEmptyString(brand, "brandColor", "nameColor").ifBlank {
                getFirstNonEmptyString(obj, "brandColor", "nameColor")
            }
        )
    }
}
