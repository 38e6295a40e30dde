/*
 * Returns the same string on every call.
 */
package com.sydavex.launcher.ui.theme.recommendation

/** Supplies a fixed text. */

internal class ConstantTextLambda(private val text: String) : Function0<String> {
    override fun invoke(): String = text
}
