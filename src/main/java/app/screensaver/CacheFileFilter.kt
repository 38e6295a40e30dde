/*
 * Selects cache files by mode. Modes 0 and 1 both accept only files whose names contain ".thumb."
 * in any case. Every other mode accepts media files. It excludes thumbnails, anything whose name
 * starts with "active_wallpaper.webp", and names matching the video filename pattern.
 */
package app.screensaver

import app.cloudpush.FileUtils
import app.wallpaper.WallpaperUtils
import java.io.File
import java.io.FileFilter

class CacheFileFilter(private val mode: Int) : FileFilter {

    override fun accept(file: File): Boolean {
        return when (mode) {
            0 -> file.isFile && file.name.contains(".thumb.", ignoreCase = true)
            1 -> file.isFile && file.name.contains(".thumb.", ignoreCase = true)
            else -> {
                if (!file.isFile) return false
                if (file.name.contains(".thumb.", ignoreCase = true)) return false
                if (file.name == "active_wallpaper.webp") return false
                if (file.name.startsWith("active_wallpaper.webp")) return false
                if (WallpaperUtils.videoFileNamePattern.matches(file.name)) return false
                FileUtils.isMediaFile(file.name)
            }
        }
    }
}
