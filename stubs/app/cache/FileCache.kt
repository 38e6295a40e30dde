/*
 * Stand-ins for Glide's DiskCache family under the names app/io/MediaUtilKt implements: FileCache
 * (get a cached file for a key, put one through a writer, clear), with app.key.CacheKey as the key
 * and app.write.CacheWriter as the writer.
 */
package app.cache

import app.key.CacheKey
import app.write.CacheWriter
import java.io.File

interface FileCache {
    fun get(key: CacheKey): File?
    fun put(key: CacheKey, writer: CacheWriter)
    fun clear()
}
