/*
 * Chooses the home-screen background source by fixed priority: a CMS image path or URL, then a CMS
 * gradient, then a CMS solid color, then the built-in home background, and finally the theme
 * color. resolveKind tries each in that order and returns the first match. resolveBackgroundUrl,
 * isMinimalTheme and usesBuiltinHome are helpers it shares. None of the methods keep state.
 */
package com.sydavex.launcher.platform.desktop

import app.desktop.DesktopBgConfig
import app.wallpaper.WallpaperUtils

object HomeWallpaperFallback {

    enum class Kind {
        CmsImage,
        CmsGradient,
        CmsSolid,
        BuiltinHome,
        ThemeColor,
    }

    fun resolveKind(
        config: DesktopBgConfig,
        themeId: String,
        cmsEnabled: Boolean,
        forceSolid: Boolean,
        lockedOverride: Boolean,
    ): Kind {
        val backgroundUrl = resolveBackgroundUrl(config, cmsEnabled)
        if (backgroundUrl.isNotBlank()) {
            return Kind.CmsImage
        }
        if (cmsEnabled && config.bgType == "gradient") {
            return Kind.CmsGradient
        }
        // With CMS disabled, cmsColor is null, so CmsSolid can never be chosen and the choice
        // falls through to the theme checks.
        val cmsColor = if (cmsEnabled) config.getColor() else null
        val hasCmsSolidColor = cmsColor != null && cmsColor.isNotBlank()
        // Minimal themes only take the CMS solid color when it is forced, locked or marked as a custom bg.
        val allowCmsSolid = hasCmsSolidColor && (
            !isMinimalTheme(themeId) ||
                forceSolid ||
                lockedOverride ||
                config.isCustomBg ||
                config.getColor() == null
            )
        if (allowCmsSolid) {
            return Kind.CmsSolid
        }
        return if (usesBuiltinHome(themeId, "")) {
            Kind.BuiltinHome
        } else {
            Kind.ThemeColor
        }
    }

    fun resolveBackgroundUrl(bg: DesktopBgConfig, cmsEnabled: Boolean): String {
        // The image type is accepted either as "image" or as "1"; any other bgType gives an empty
        // result.
        val isImage = bg.bgType == "image" || bg.bgType == "1"
        if (!cmsEnabled || !isImage) {
            return ""
        }
        // A non-blank local path wins over the remote bgImage, and both are trimmed before use.
        val localPath = bg.localImagePath.trim()
        if (localPath.isNotBlank()) {
            return localPath
        }

        val bgImage = bg.bgImage.trim()
        // An image under /assets/ktv_bg_ counts as no image, so resolveKind goes on to the
        // gradient and color checks.
        return if (bgImage.contains("/assets/ktv_bg_")) "" else bgImage
    }

    fun isMinimalTheme(themeId: String): Boolean {
        // The id is trimmed first, so " minimal " still matches.
        val id = themeId.trim()
        return id == "minimal" || id == "minimal_apps"
    }

    /**
     * True for the deep_blue and minimal themes, or when no video source remains after stripping its prefix.
     */
    fun usesBuiltinHome(themeId: String, videoSource: String): Boolean =
        themeId == "deep_blue" ||
            isMinimalTheme(themeId) ||
            WallpaperUtils.stripVideoPrefix(videoSource).isBlank()
}
