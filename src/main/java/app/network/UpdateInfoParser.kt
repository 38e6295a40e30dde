/*
 * Maps an update-check JSON object to UpdateInfo through a companion function, so parsing needs no
 * instance or network access.
 */
package app.network

import android.content.Context
import app.dispatch.UpdateInfo
import okhttp3.OkHttpClient
import org.json.JSONObject

internal class UpdateInfoParser(
    private val context: Context,
    private val httpClient: OkHttpClient,
    private val baseUrl: String
) {
    companion object {
        fun parseUpdateInfo(json: JSONObject?): UpdateInfo? {
            // A null object or an explicit hasUpdate false gives null, and a missing hasUpdate
            // counts as true. Missing fields become 0 or empty strings, except action, which
            // defaults to "load", and requireUserConfirm, which defaults to true.
            if (json == null || !json.optBoolean("hasUpdate", true)) return null
            return UpdateInfo(
                id = json.optLong("id"),
                packageType = json.optString("packageType"),
                versionCode = json.optLong("versionCode"),
                versionName = json.optString("versionName"),
                moduleUrl = json.optString("moduleUrl"),
                moduleMd5 = json.optString("moduleMd5"),
                entryClass = json.optString("entryClass"),
                action = json.optString("action", "load"),
                targetPackage = json.optString("targetPackage"),
                requireUserConfirm = json.optBoolean("requireUserConfirm", true)
            )
        }
    }
}
