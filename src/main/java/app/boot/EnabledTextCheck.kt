/*
 * Captures a flag and a text, and exposes their combined check as a function.
 */
package app.boot

/** 启用标志为真且文本非空白时返回 true。 */
internal class EnabledTextCheck(private val enabled: Boolean, private val text: String) : () -> Boolean {
    override fun invoke(): Boolean = enabled && !text.isBlank()
}
