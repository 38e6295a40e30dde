/*
 * Describes a home-screen shortcut with candidate packages, a fallback drawable, optional local or
 * remote icon and download sources, remote version data, and an all-apps option.
 */
package com.sydavex.launcher.domain

data class HomeShortcut(
    val key: String,
    val label: String,
    public val packageCandidates: List<String>,
    public val fallbackDrawable: Int,
    val editable: Boolean,
    public val opensAllApps: Boolean = false,
    val allAppsAction: String = "secondary_screen",
    public val localImagePath: String = "",
    public val iconUrl: String = "",
    public val downloadUrl: String = "",
    val remoteVersionCode: Long = 0L,
    val remoteVersionName: String = ""
)
