/*
 * Reduces free-form sub-screen mode names to one of three constants and derives yes/no checks from
 * the normalized value. The all-apps jump check is separate and reads the raw style plus a package
 * name instead of normalizing.
 */
package com.sydavex.launcher.domain

/** 子屏主页模式。 */
object SubScreenModes {
    const val DISABLED = "disabled"
    const val SECONDARY_SCREEN = "secondary_screen"
    const val STANDALONE_PAGE = "standalone_page"

    fun normalize(style: String?): String {
        return when (style?.trim()?.lowercase().orEmpty()) {
            "disabled", "off", "none", "hide", "pure", "single" -> DISABLED
            "standalone_page", "full_page", "standalone", "drawer", "page", "independent" ->
                STANDALONE_PAGE
            "secondary_screen", "sub_screen", "slide_secondary", "secondary", "slide", "swipe", "" ->
                SECONDARY_SCREEN
            else -> SECONDARY_SCREEN
        }
    }

    fun isDisabled(style: String?) = normalize(style) == DISABLED

    fun isStandalonePage(style: String?) = normalize(style) == STANDALONE_PAGE

    fun isSecondaryScreen(style: String?) = normalize(style) == SECONDARY_SCREEN

    /**
     * The result depends only on the flag and is true exactly when the screen is not shared.
     */
    fun usesSecondarySlide(sharedScreen: Boolean) = !sharedScreen

    /** 是否应独立全屏打开全部应用页（而非副屏展开） */
    fun shouldOpenStandalone(
        style: String?,
        packageName: String? = null,
        label: String? = null,
    ): Boolean {
        // The package name and label are never read, so the result is true only for
        // standalone-page aliases such as "full_page".
        if (isDisabled(style)) return false
        return isStandalonePage(style)
    }

    fun isAllAppsJump(style: String?, packageName: String?): Boolean {
        val s = style?.trim()?.lowercase().orEmpty()
        // The style is matched exactly after trimming and lowercasing. "All_Apps " matches, but
        // "all-apps" does not.
        if (s == "all_apps") return true
        val pkg = packageName?.trim().orEmpty()
        // The package prefix check is case-sensitive and needs style "system". For example, "
        // SYSTEM " with a package under that prefix gives true.
        return s == "system" && pkg.startsWith("com.sydavex.launcher.allapps", ignoreCase = false)
    }
}
