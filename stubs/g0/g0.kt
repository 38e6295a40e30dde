/*
 * Stand-ins for shrunk Glide load types (com.bumptech.glide.load) that app/common/AppUtils and
 * app/loader/file name: Options and e_2 = Options, Encoder (g = encode data into a file),
 * ResourceEncoder (e = the encode strategy), f_2 = ResourceDecoder (a = handles, b = decode).
 */
package g0

import com.bumptech.glide.load.EncodeStrategy
import java.io.File

open class Options

open class e_2 : Options()

interface Encoder {
    fun g(data: Any, file: File, options: Options): Boolean
}

interface ResourceEncoder : Encoder {
    fun e(options: Options): EncodeStrategy
}

interface f_2 {
    fun a(source: Any, options: e_2): Boolean
    fun b(source: Any, width: Int, height: Int, options: e_2): i0.r_2?
}
