/*
 * Names the layout family a theme belongs to, so a caller can tell themes apart whose layouts
 * keep their own background (the immersive KTV theme counts as family "ktv"); every other theme
 * is its own family under its canonical id.
 */
package layout

import app.launcher.theme.ThemePresets

object ThemeLayouts {
    fun family(themeId: String?): String = when (val id = ThemePresets.resolveAlias(themeId)) {
        "ktv_immersive" -> "ktv"
        else -> id
    }
}
