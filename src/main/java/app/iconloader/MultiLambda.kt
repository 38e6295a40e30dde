/*
 * A reusable function object whose behaviour is chosen by id, with one shared instance per
 * behaviour.
 */
package app.iconloader

// Shared function object: id 0 accepts a string and ignores it, any other id formats a byte as two hex digits.
class MultiLambda(val id: Int) : (Any?) -> Any? {
    /**
     * Id 0 throws ClassCastException on a non-String. Other ids narrow the value to a byte first,
     * so 255 gives "ff" and 300 gives "2c".
     */
    override fun invoke(value: Any?): Any? = when (id) {
        0 -> {
            value as String
            Unit
        }
        else -> String.format("%02x", (value as Number).toByte())
    }

    companion object {
        val IGNORE_STRING = MultiLambda(0)
        val HEX_BYTE = MultiLambda(1)
    }
}
