/*
 * Pairs a settings destination with its display title and icon value.
 */
package app.settings

import com.sydavex.launcher.ui.settings.SettingsDestination

data class SettingsMenuEntry(
    val destination: SettingsDestination,
    val title: String,
    val iconRes: Int,
)
