/*
 * Pulls a list of package names out of a JSON response whose field names and shapes can vary.
 * WhitelistParser checks a fixed set of candidate keys, first in the data object and then in the
 * root. It accepts arrays of strings, arrays of objects, or a single delimited string, and merges
 * the results from every matching key in both objects.
 */
package app.network

import android.content.Context
import okhttp3.OkHttpClient
import org.json.JSONObject

// ── PackageWhitelistLoader ─────────────────────────────────────────────
class PackageWhitelistLoader(
    context: Context,
    private val client: OkHttpClient,
    private val baseUrl: String
) {
    private val appContext = context.applicationContext

    // ── WhitelistParser ────────────────────────────────────────────────
    object WhitelistParser {
        fun parseWhitelist(dataObj: JSONObject, root: JSONObject): List<String> {
            // An insertion-ordered set removes duplicates and keeps the first-seen order. For
            // example, data.whitelist ["a.b, c.d"] plus root packages "c.d;e.f" gives [a.b, c.d,
            // e.f].
            val list = linkedSetOf<String>()
            val candidates = listOf(
                "whiteList",
                "whitelist",
                "white_list",
                "packages",
                "packageList",
                "whitePackageList",
                "whitePackages"
            )
            val containers = listOf(dataObj, root)
            for (container in containers) {
                for (key in candidates) {
                    val arr = container.optJSONArray(key)
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val raw = arr.opt(i)
                            // Elements that are neither strings nor objects, such as numbers, are
                            // ignored.
                            when (raw) {
                                is String -> {
                                    val normalized = raw.trim()
                                    if (normalized.isNotEmpty()) {
                                        // A single array element may itself hold several names
                                        // separated by commas, semicolons or newlines.
                                        if (normalized.contains(',') || normalized.contains(';') || normalized.contains('\n')) {
                                            normalized.split(',', ';', '\n')
                                                .map { it.trim() }
                                                .filter { it.isNotEmpty() }
                                                .forEach { list.add(it) }
                                        } else {
                                            list.add(normalized)
                                        }
                                    }
                                }
                                is JSONObject -> {
                                    // For object entries the first non-blank of these fields is
                                    // used, and entries where all of them are blank are dropped.
                                    val pkg = raw.optString("packageName")
                                        .ifBlank { raw.optString("package") }
                                        .ifBlank { raw.optString("pkg") }
                                        .ifBlank { raw.optString("name") }
                                        .ifBlank { raw.optString("title") }
                                        .ifBlank { raw.optString("appName") }
                                        .trim()
                                    if (pkg.isNotEmpty()) list.add(pkg)
                                }
                            }
                        }
                        // When this key holds an array, its string form is not read.
                        continue
                    }

                    // When there is no array, the key's value is read as text and split on the
                    // same delimiters.
                    val single = container.optString(key, "").trim()
                    if (single.isNotEmpty()) {
                        single.split(',', ';', '\n')
                            .map { it.trim() }
                            .filter { it.isNotEmpty() }
                            .forEach { list.add(it) }
                    }
                }
            }
            return list.toList()
        }
    }

}
