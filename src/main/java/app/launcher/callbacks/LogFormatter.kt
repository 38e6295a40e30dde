/*
 * Finishes the placeholder text of a log message whose evaluation threw: appends the failure and
 * the closing character to the builder and returns the whole text.
 */
package app.launcher.callbacks

object LogFormatter {
    @JvmStatic
    fun appendFailure(failure: Throwable, builder: StringBuilder, end: Char): String =
        builder.append(failure).append(end).toString()
}

typealias LogFormat = LogFormatter
