/*
 * Whether a slot's stored path names a local file the launcher can read (a plain path, not a URL).
 */
package app.common

import java.io.File

object LocalFiles {
    fun isLocalFile(path: String?): Boolean {
        if (path.isNullOrBlank() || path.contains("://")) return false
        val file = File(path)
        return file.isFile && file.canRead() && file.length() > 0L
    }
}
