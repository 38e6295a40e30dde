/*
 * Stand-in for Glide's DiskCache.Writer: writes an entry's data into the given file.
 */
package app.write

import java.io.File

fun interface CacheWriter {
    fun write(file: File): Boolean
}
