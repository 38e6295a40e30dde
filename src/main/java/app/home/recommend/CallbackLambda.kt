/*
 * Wraps a BadgeBinder as a no-argument callback; every mode, including unknown ones, calls
 * markContentReady.
 */
package app.home.recommend

import app.ui.misc.BadgeBinder

class CallbackLambda(
    private val listener: BadgeBinder,
    private val mode: Int,
) : () -> Unit {

    override fun invoke() {
        when (mode) {
            0 -> listener.markContentReady()
            1 -> listener.markContentReady()
            2 -> listener.markContentReady()
            else -> listener.markContentReady()
        }
    }
}
