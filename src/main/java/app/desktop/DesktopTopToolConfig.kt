/*
 * One top-bar tool entry with remote and local icon sources, download URL and version code.
 */
package app.desktop

data class DesktopTopToolConfig(
    val id: String,
    val label: String,
    val topToolKey: String,
    val visible: Boolean,
    val packageName: String,
    val icon: String,
    val appIcon: String,
    val localIconPath: String,
    val downloadUrl: String,
    val versionCode: Long
)
