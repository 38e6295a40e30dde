/*
 * Stand-in for the shrunk class that merged ExoPlayer's ParsableByteArray (a byte array read
 * from position up to limit: readUnsignedByte, readInt, readLong, readBytes, readString up to a
 * zero byte) with zxing's ByteMatrix (width, height and bytes, a rows-of-cells grid).
 */
package app.io

class CancelButtonListener(@JvmField var data: ByteArray, @JvmField var limit: Int) {
    @JvmField
    var position: Int = 0

    @JvmField
    var width: Int = 0

    @JvmField
    var height: Int = 0

    @JvmField
    var bytes: Array<ByteArray> = emptyArray()

    /** A grid of width x height cells, all 0. */
    constructor(width: Int, height: Int, grid: Boolean) : this(ByteArray(0), 0) {
        this.width = width
        this.height = height
        this.bytes = Array(height) { ByteArray(width) }
    }

    fun setPosition(position: Int) {
        require(position in 0..limit)
        this.position = position
    }

    fun bytesLeft(): Int = limit - position

    fun readUnsignedByte(): Int = data[position++].toInt() and 0xFF

    fun readInt(): Int =
        (readUnsignedByte() shl 24) or (readUnsignedByte() shl 16) or (readUnsignedByte() shl 8) or readUnsignedByte()

    fun readLong(): Long = (readInt().toLong() shl 32) or (readInt().toLong() and 0xFFFFFFFFL)

    fun readBytes(buffer: ByteArray, offset: Int, length: Int) {
        System.arraycopy(data, position, buffer, offset, length)
        position += length
    }

    /** Reads up to the next zero byte (or the limit) and steps past it; null when nothing is left. */
    fun readString(): String? {
        if (bytesLeft() == 0) return null
        var end = position
        while (end < limit && data[end] != 0.toByte()) end++
        val text = String(data, position, end - position, Charsets.UTF_8)
        position = if (end < limit) end + 1 else end
        return text
    }
}
