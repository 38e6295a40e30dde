/*
 * Stateless singleton whose invocation always returns false and reads no state.
 */
package com.sydavex.launcher.app

internal object ReturnFalseFirst : () -> Boolean {
    override fun invoke(): Boolean = false
}
