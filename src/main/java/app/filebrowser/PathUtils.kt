/*
 * Path helpers for the volume list: a directory path without trailing slashes, and the spellings
 * under which Android exposes the primary shared storage.
 */
package app.filebrowser

object PathUtils {
    val primaryPathAliases: Set<String> = setOf(
        "/storage/emulated/0",
        "/storage/self/primary",
        "/sdcard",
        "/mnt/sdcard",
        "/storage/sdcard0",
        "/mnt/user/0/primary",
    )

    /** "/storage/usb0/" and "/storage/usb0" both give "/storage/usb0"; the root stays "/". */
    fun normalizeDirectoryPath(path: String): String = path.trim().trimEnd('/').ifEmpty { "/" }
}
