/*
 * Another stateless singleton supplier; invoking it always yields false and touches nothing.
 */
package com.sydavex.launcher.app

internal object ReturnFalseSecond : () -> Boolean {
    override fun invoke(): Boolean = false
}
