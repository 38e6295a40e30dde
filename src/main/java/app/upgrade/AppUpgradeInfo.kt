/*
 * Immutable upgrade description whose defaults mean no upgrade; the coordinator reads hasUpgrade,
 * upgradeType and apkUrl to choose between prompting, deferring or silent install.
 */
package app.upgrade

data class AppUpgradeInfo(
    val hasUpgrade: Boolean = false,
    val versionCode: Long = 0,
    val versionName: String = "",
    val title: String = "",
    val description: String = "",
    val forceUpdate: Boolean = false,
    val allowAutoUpgrade: Boolean = false,
    val upgradeType: String = "",
    val apkUrl: String = "",
    val apkSize: Long = 0,
    val apkMd5: String = "",
    val apkSha256: String = "",
    val minVersionCode: Long = 0
)
