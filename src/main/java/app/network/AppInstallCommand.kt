/*
 * Describes one app install task: APK source, expected MD5 and size, version and execMode.
 */
package app.network

data class AppInstallCommand(
    val taskId: String,
    val name: String,
    val packageName: String,
    val versionName: String,
    val apkUrl: String,
    val fileMd5: String,
    val fileSize: Long,
    val execMode: Int,
    val versionCode: Long
)
