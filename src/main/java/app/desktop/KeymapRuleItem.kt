/*
 * Immutable value holding key, app and download fields; every field has a default, so a
 * no-argument call gives empty strings, zeros and status 1.
 */
package app.desktop

data class KeymapRuleItem(
    val id: String = "",
    val keyName: String = "",
    val keyBadge: String = "",
    val keyCode: Int = 0,
    val appName: String = "",
    val packageName: String = "",
    val downloadUrl: String = "",
    val versionCode: Long = 0L,
    val iconBg: String = "",
    val status: Int = 1
)
