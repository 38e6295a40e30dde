/*
 * Orders listing entries. Mode 0 compares Files by type only, folders before files, and leaves
 * names to SortComparator; mode 1 orders scanned FileModels newest first, then by name.
 */
package app.filebrowser

import app.storage.model.FileModel
import java.util.Locale

class FileNameComparator(private val mode: Int) : Comparator<Any?> {
    override fun compare(p1: Any?, p2: Any?): Int {
        if (mode == 0) {
            return (p2 as java.io.File).isDirectory.compareTo((p1 as java.io.File).isDirectory)
        }
        val a = p1 as FileModel
        val b = p2 as FileModel
        val byTime = b.lastModified.compareTo(a.lastModified)
        return if (byTime != 0) byTime else a.name.lowercase(Locale.ROOT).compareTo(b.name.lowercase(Locale.ROOT))
    }
}
