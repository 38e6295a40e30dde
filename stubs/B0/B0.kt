/*
 * Stand-ins for Glide's shrunk util helpers: a_2 = ByteBufferUtil (b writes a buffer's content to
 * a file; b_2 is the array view of a buffer: offset a, limit b, array c), j_2 = Preconditions
 * (m = checkNotNull with a message).
 */
package B0

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

object a_2 {
    @JvmStatic
    fun b(buffer: ByteBuffer, file: File) {
        buffer.position(0)
        RandomAccessFile(file, "rw").use { raf -> raf.channel.use { it.write(buffer) } }
        buffer.position(0)
    }

    class b_2(@JvmField val c: ByteArray, @JvmField val a: Int, @JvmField val b: Int)
}

object j_2 {
    @JvmStatic
    fun <T> m(value: T?, message: String): T = value ?: throw NullPointerException(message)
}
