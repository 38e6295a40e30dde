/*
 * Stand-in for Glide's shrunk BytesResource: a Resource holding a byte array.
 */
package q0

class BytesResource(private val bytes: ByteArray) : i0.Resource {
    override fun get(): Any = bytes
}
