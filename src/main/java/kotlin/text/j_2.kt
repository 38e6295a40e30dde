/*
 * Identity function that returns each line unchanged wherever a String transform is needed.
 */
package kotlin.text

import kotlin.jvm.internal.Lambda

object j_2 : Lambda<String>(1), (String) -> String {
    override operator fun invoke(line: String): String = line
}
