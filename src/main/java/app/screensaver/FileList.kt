/*
 * Orders cached screensaver files newest first (by modification time), so that trimming the cache
 * keeps the most recent ones.
 */
package app.screensaver

import java.io.File

class FileList : Comparator<File> {
    override fun compare(left: File, right: File): Int = right.lastModified().compareTo(left.lastModified())
}
