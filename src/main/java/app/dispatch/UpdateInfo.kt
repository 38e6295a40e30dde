/*
 * A module update offered by the server, as UpdateInfoParser reads it: what to fetch (moduleUrl
 * with its MD5), which version it is, and how to apply it (entryClass, action, target package,
 * whether the user must confirm).
 */
package app.dispatch

data class UpdateInfo(
    val id: Long,
    val packageType: String,
    val versionCode: Long,
    val versionName: String,
    val moduleUrl: String,
    val moduleMd5: String,
    val entryClass: String,
    val action: String,
    val targetPackage: String,
    val requireUserConfirm: Boolean,
)
