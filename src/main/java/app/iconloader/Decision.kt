package app.iconloader

import com.sydavex.launcher.platform.ConfiguredAppClick.Action

/**
 * Resolved click outcome — what the launcher should do for a given app.
 */
data class Decision(
    val action: Action,
    val packageName: String,
    val title: String,
    val downloadUrl: String = "",
    val versionCode: Long = 0L,
    val progress: Int = 0
)
