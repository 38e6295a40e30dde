/*
 * Stand-in for androidx.emoji2's shrunk MetadataList (a flatbuffer table) under the name
 * app/io/MediaUtilKt reads a font's 'meta' table into: buffer and start locate the table, offset
 * its vtable, shortValue the vtable's size.
 */
package app.boot

import java.nio.ByteBuffer

class Mp4Metadata {
    lateinit var buffer: ByteBuffer
    var start: Int = 0
    var offset: Int = 0
    var shortValue: Int = 0
}
