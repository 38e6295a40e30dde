/*
 * Immutable module value; cardPath and backgroundPath may be null, while the other fields are
 * required.
 */
package app.desktop

data class KtvModule(
    val id: String,
    val title: String,
    val packageName: String,
    val cardPath: String?,
    val backgroundPath: String?
)
