/*
 * Describes one launchable app entry: its package and activity, title, version and install
 * details.
 */
package com.sydavex.launcher.domain

data class AppItem(
    val id: String,
    public val packageName: String,
    public val activityName: String,
    public val title: String,
    public val versionCode: Long,
    public val isSystem: Boolean = false,
    public val iconUrl: String = "",
    public val installTime: Long = 0L,
    public val versionName: String = ""
)
