package app.launcher.theme

import app.home.recommend.RecommendationLayout

/**
 * Full parameter spec for a launcher skin theme.
 */
data class LauncherThemeSpec(
    val id: String,
    val displayName: String,
    val backgroundColor: Int,

    val recommendationLayout: RecommendationLayout,

    val shortcutCount: Int = 7,

    val hideTopClockAndWeather: Boolean = false,

    val defaultFocusKey: String = "home_hero",

    val allAppsHorizontal: Boolean = false,

    val showDownHint: Boolean = true,

    val category: String,

    /**
     * Cover image path; empty by default.
     */
    val coverImage: String = "",
)
