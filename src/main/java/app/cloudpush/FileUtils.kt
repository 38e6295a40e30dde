/*
 * Checks whether a file name has an image or video extension and reduces incoming names to one
 * safe file name, ending with stripApkVersion so numbered APK copies keep a plain .apk suffix.
 */
package app.cloudpush

object FileUtils {
    private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic")
    private val videoExtensions = setOf("mp4", "mov", "m4v", "webm", "mkv", "3gp", "avi")
    private val apkVersionPattern = Regex("""(?i)\.apk(?:\.+\d+)+$""")
    private val illegalCharPattern = Regex("""[":*?<>|]""")

    fun isMediaFile(fileName: String): Boolean {
        // A name with no dot gives an empty extension, which is never media.
        val lowerName = fileName.substringAfterLast('.', "").lowercase()
        return lowerName in imageExtensions || lowerName in videoExtensions
    }

    fun sanitizeFileName(name: String?): String? {
        // Keeps the text after the last slash or backslash, so "a/../b.txt" becomes "b.txt"; null
        // becomes empty and returns null.
        val rawName = name.orEmpty().substringAfterLast('/').substringAfterLast('\\').trim()
        if (rawName.isEmpty() || rawName == "." || rawName == "..") {
            return null
        }
        if (rawName.any { ch -> ch.isISOControl() }) {
            return null
        }
        return stripApkVersion(rawName.replace(illegalCharPattern, "_"))
    }

    // Turns names like "app.apk.1" or "app.apk..2.3" back into "app.apk".
    fun stripApkVersion(name: String): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            return trimmed
        }
        val match = apkVersionPattern.find(trimmed) ?: return trimmed
        return trimmed.substring(0, match.range.first) + ".apk"
    }

}
