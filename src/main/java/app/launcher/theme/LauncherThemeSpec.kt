package app.launcher.theme

import app.home.recommend.RecommendationLayout

/**
 * Full parameter spec for a launcher skin theme.
 */
data class LauncherThemeSpec(
    val themeId: String,
    val themeName: String,
    val backgroundColor: Int,

    val recommendLayout: RecommendationLayout,

    val shortcutCount: Int = 7,

    val hideTopClockAndWeather: Boolean = false,

    val heroSlotId: String = "home_hero",

    val allAppsHorizontal: Boolean = false,

    val enableDock: Boolean = true,

    /** The layout shows its own clock. */
    val showClock: Boolean = false,

    val categoryKey: String,

    /**
     * Cover image path; empty by default.
     */
    val coverImage: String = "",
)
