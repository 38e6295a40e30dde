/*
 * One sub-screen banner entry: a title and image given by remote URL or local path, the target app
 * and its download data, and flags for enabling, border title, border icon and locking.
 */
package app.desktop

data class DesktopSubBannerItem(
    val id: String = "",
    val title: String = "",
    val imageUrl: String = "",
    val localImagePath: String = "",
    /** 应用主包名 */
    val packageName: String = "",
    /** 目标应用名称 */
    val targetApp: String = "",
    val downloadUrl: String = "",
    val versionCode: Long = 0L,
    val enabled: Boolean = true,
    /** 二屏边框是否显示应用名 */
    val showTitle: Boolean = true,
    /** 二屏边框是否显示应用图标 */
    val showIcon: Boolean = true,
    /** 是否为锁定项 */
    val isLocked: Boolean = false,
)
