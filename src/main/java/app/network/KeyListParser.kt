/*
 * Turns a JSON array of key-mapping entries into KeymapRuleItem objects, trimming text fields and
 * filling in defaults for missing ones.
 */
package app.network

import android.content.Context
import app.desktop.KeymapRuleItem
import okhttp3.OkHttpClient

// ── KeyListParser ──────────────────────────────────────────────────────
class KeyListParser(
    context: Context,
    private val client: OkHttpClient,
    private val baseUrl: String
) {
    private val appContext = context.applicationContext

    fun parseKeys(json: org.json.JSONArray?): List<KeymapRuleItem> {
        if (json == null) return emptyList()
        val result = mutableListOf<KeymapRuleItem>()
        for (i in 0 until json.length()) {
            // Non-object entries are skipped but still use up an index, so a fallback id like
            // "k_3" always matches the entry's position in the array.
            val o = json.optJSONObject(i) ?: continue
            // downloadUrl wins over apkUrl when both are present. Missing numbers default to
            // keyCode 0, versionCode 0 and status 1.
            result.add(KeymapRuleItem(
                id = o.optString("id").ifBlank { "k_$i" },
                keyName = o.optString("keyName").trim(),
                keyBadge = o.optString("keyBadge").trim(),
                keyCode = o.optInt("keyCode", 0),
                appName = o.optString("appName").trim(),
                packageName = o.optString("packageName").trim(),
                downloadUrl = o.optString("downloadUrl").ifBlank { o.optString("apkUrl") }.trim(),
                versionCode = o.optLong("versionCode", 0L),
                iconBg = o.optString("iconBg").trim(),
                status = o.optInt("status", 1)
            ))
        }
        return result
    }
}
