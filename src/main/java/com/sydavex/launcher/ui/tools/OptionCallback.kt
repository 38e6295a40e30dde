/*
 * Receives the index of the option chosen on an option screen.
 */
package com.sydavex.launcher.ui.tools

fun interface OptionCallback {
    fun onOption(index: Int)
}
