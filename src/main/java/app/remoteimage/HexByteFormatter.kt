/*
 * Formats a byte as two lowercase hex digits, so -1 becomes ff.
 */
package app.remoteimage

object HexByteFormatter : (Byte) -> String {
    override fun invoke(value: Byte): String = "%02x".format(value)
}
