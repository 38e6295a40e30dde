/*
 * Stand-ins for Glide's Encoder (encode data into a file) and Options under the names that
 * R/MultiSourceHolder imports.
 */
package encoding

import java.io.File

open class Options

interface Encoder {
    fun encode(data: Any, file: File, options: Options): Boolean
}
