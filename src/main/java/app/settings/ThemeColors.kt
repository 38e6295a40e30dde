/*
 * Day/night palette of the settings screen. isNightMode is set from DesktopConfigStore.isNightMode
 * when the screen opens and whenever the clock or the theme mode changes; every colour below is
 * read at the time a view is (re)styled. SettingsFlags is the name some settings views use for it.
 */
package app.settings

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

typealias SettingsFlags = ThemeColors

object ThemeColors {
    @JvmField
    var isNightMode = true
    var lastFlag: Boolean
        get() = isNightMode
        set(value) { isNightMode = value }
    val isDark get() = isNightMode
    val isDarkMode get() = isNightMode
    val darkMode get() = isNightMode
    val useThemeColors get() = isNightMode
    val isLight get() = !isNightMode

    val accent = Color.rgb(31, 111, 235)
    val accentEnd = Color.rgb(56, 182, 255)
    val accentColor get() = accent
    val accentColorEnd get() = accentEnd
    val gradientStart get() = accent
    val gradientEnd get() = accentEnd
    val connectedTint = Color.rgb(16, 185, 129)
    val background get() = if (isNightMode) Color.argb(200, 6, 10, 18) else Color.argb(140, 20, 32, 50)

    private fun pick(dark: Int, light: Int) = if (isNightMode) dark else light
    fun surfaceColor() = pick(Color.rgb(24, 30, 44), Color.rgb(245, 248, 252))
    fun panelColor() = surfaceColor()
    fun strokeColor() = pick(Color.argb(40, 255, 255, 255), Color.rgb(214, 224, 238))
    fun titleColor() = pick(Color.WHITE, Color.rgb(20, 32, 50))
    fun dividerColor() = pick(Color.argb(30, 255, 255, 255), Color.argb(30, 0, 0, 0))
    fun textColor() = pick(Color.rgb(220, 230, 245), Color.rgb(24, 36, 54))
    fun textPrimary() = textColor()
    fun primaryTextColor() = textColor()
    fun iconTint() = textColor()
    fun secondaryTextColor() = pick(Color.rgb(148, 163, 184), Color.rgb(96, 112, 132))
    fun textSecondary() = secondaryTextColor()
    fun subtitleColor() = secondaryTextColor()
    fun sectionColor() = pick(Color.rgb(130, 145, 168), Color.rgb(96, 112, 132))

    /** A rounded rectangle filled with fillColor; a stroke is drawn only when strokeWidth > 0. */
    fun roundedDrawable(radius: Float, fillColor: Int, strokeColor: Int, strokeWidth: Int) =
        GradientDrawable().apply {
            cornerRadius = radius
            setColor(fillColor)
            if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
        }
    fun roundedBackground(radius: Float, fillColor: Int, strokeColor: Int, strokeWidth: Int) =
        roundedDrawable(radius, fillColor, strokeColor, strokeWidth)
    fun createRoundedBackground(radius: Float, fillColor: Int, strokeColor: Int, strokeWidth: Int) =
        roundedDrawable(radius, fillColor, strokeColor, strokeWidth)
    fun createBoxBackground(radius: Float, fillColor: Int, strokeColor: Int, strokeWidth: Int) =
        roundedDrawable(radius, fillColor, strokeColor, strokeWidth)
}
