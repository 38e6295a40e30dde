/*
 * Selects files by the numeric kind passed in: kind 0 keeps non-empty regular files ending in
 * .apk, kind 1 keeps regular image and video files, and any other kind keeps regular files whose
 * whole name matches WallpaperUtils.videoFileNamePattern.
 */
package app.packages

import app.wallpaper.WallpaperUtils
import java.io.File
import java.io.FileFilter

class FileKindFilter(val kind: Int) : FileFilter {
    override fun accept(file: File): Boolean {
        return when (kind) {
            0 -> file.isFile && file.name.endsWith(".apk", ignoreCase = true) && file.length() > 0L
            1 -> {
                if (!file.isFile) {
                    false
                } else {
                    val name = file.name
                    // All suffix checks ignore case, so Photo.JPG passes, but photo.thumb.jpg is
                    // rejected even though it ends in .jpg.
                    !name.contains(".thumb.", ignoreCase = true) &&
                        (name.endsWith(".jpg", ignoreCase = true) ||
                            name.endsWith(".jpeg", ignoreCase = true) ||
                            name.endsWith(".png", ignoreCase = true) ||
                            name.endsWith(".webp", ignoreCase = true) ||
                            name.endsWith(".mp4", ignoreCase = true) ||
                            name.endsWith(".webm", ignoreCase = true))
                }
            }
            else -> file.isFile && WallpaperUtils.videoFileNamePattern.matches(file.name)
        }
    }
}
