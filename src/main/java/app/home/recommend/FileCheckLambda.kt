/*
 * Exposes a String-to-value function chosen by tag: tag 0 reports whether the path is a regular
 * file, and every other tag returns null.
 */
package app.home.recommend

import java.io.File

class FileCheckLambda(val tag: Int) : kotlin.jvm.functions.Function1<String, Any?> {

    override fun invoke(s: String): Any? {
        return when (tag) {
            // True if the path names a regular file.
            0 -> File(s).isFile
            else -> null
        }
    }

    companion object {
        val IS_FILE = FileCheckLambda(0)
        val NO_OP = FileCheckLambda(1)
    }
}
