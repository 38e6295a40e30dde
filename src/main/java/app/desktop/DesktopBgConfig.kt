/*
 * Holds the backend background settings and decides which solid color to paint, whether the
 * background is a video, and whether a running video should be kept over a newly received config.
 * Video detection checks bgType first and then file extensions through isVideoFile. shouldOverride
 * builds on the other checks.
 */
package app.desktop

import app.numeric.isValidPathOrUrl
import app.wallpaper.WallpaperUtils

/** Background configuration received from backend. Handles both color and image modes. */
data class DesktopBgConfig(
    /** "color" / "2" = solid color */
    val bgType: String = "color",
    val bgColor: String = "#454545",
    /** Backend image URL */
    val bgImage: String = "",
    /** Gradient colors */
    val gradientStart: String = "#1E3A5F",
    val gradientEnd: String = "#0F172A",
    /** Gradient angle in degrees */
    val gradientAngle: Int = 135,
    /** Local image/video path. Empty=none */
    val localImagePath: String = "",
    val applyToAll: Boolean = false,
    /** Current background template/resource id */
    val templateId: String = "",
    /** Sub-background for image/video backgrounds, for example "blur" */
    val subBgType: String = "blur",
    /** Hex color for the sub-background */
    val subBgColor: String = "",
    /** True when the user set a custom background. */
    val isCustomBg: Boolean = false
) {
    /**
     * Only the solid-color types yield a color: bgType "2" with bgColor " #FFF " gives "#FFF",
     * while "gradient" or a blank bgColor gives null.
     */
    fun getColor() = if (bgType == "color" || bgType == "2") bgColor.trim().ifBlank { null } else null

    /**
     * True only when this is a video and both configs name a wallpaper that passes
     * isValidPathOrUrl and that WallpaperUtils.isSameWallpaper does not match; a blank or rejected
     * source on either side returns false.
     */
    fun isReplacedBy(live: DesktopBgConfig): Boolean {
        if (!isVideoBackground()) return false
        val oldWallpaper = bgImage.ifBlank { localImagePath }
        val newWallpaper = live.bgImage.ifBlank { live.localImagePath }
        if (oldWallpaper.isBlank() || newWallpaper.isBlank()) return false
        if (!isValidPathOrUrl(oldWallpaper) || !isValidPathOrUrl(newWallpaper)) return false
        return !WallpaperUtils.isSameWallpaper(newWallpaper, oldWallpaper)
    }

    fun usesColorBackground(): Boolean = bgType == "color" || bgType == "2" || bgType == "gradient"

    /**
     * Explicit types decide first; image types check only bgImage, and any other type counts as
     * video when either source has a video extension.
     */
    fun isVideoBackground(): Boolean {
        if (bgType == "video") return true
        if (bgType == "color" || bgType == "2" || bgType == "gradient") return false
        val usesImageType = bgType == "image" || bgType == "1"
        if (usesImageType) return isVideoFile(bgImage)
        return isVideoFile(bgImage) || isVideoFile(localImagePath)
    }

    fun isMediaType(): Boolean = bgType == "image" || bgType == "1" || bgType == "video"

    /** Decides whether this video background is kept instead of the incoming config. */
    fun shouldOverride(incoming: DesktopBgConfig, hasActiveStream: Boolean): Boolean {
        // The first matching check decides: applyToAll on the incoming config always lets it
        // through, while a current source rejected by the path check, or no active stream, keeps
        // this video.
        if (!isVideoBackground()) return false
        if (incoming.applyToAll) return false
        val currentSource = bgImage.ifBlank { localImagePath }
        if (currentSource.isNotBlank() && !isValidPathOrUrl(currentSource)) return true
        if (!hasActiveStream) return true
        // An incoming video wins only when isReplacedBy sees a different source; incoming media
        // types and custom color or gradient backgrounds also win.
        if (incoming.isVideoBackground()) return !incoming.isReplacedBy(this)
        if (incoming.isMediaType()) return false
        if (incoming.usesColorBackground() && incoming.isCustomBg) return false
        return true
    }

    /**
     * Keeps every field of this config but takes both sub-background fields from incoming, even
     * blank ones.
     */
    fun withSubBackground(incoming: DesktopBgConfig): DesktopBgConfig {
        return copy(
            subBgType = incoming.subBgType,
            subBgColor = incoming.subBgColor
        )
    }

    companion object {
        fun isVideoFile(value: String): Boolean {
            // The query string is dropped and case is ignored, so "clip.MP4?t=3" counts as a
            // video.
            val clean = value.substringBefore('?').trim()
            return clean.endsWith(".mp4", ignoreCase = true) ||
                clean.endsWith(".webm", ignoreCase = true) ||
                clean.endsWith(".mkv", ignoreCase = true)
        }
    }
}
