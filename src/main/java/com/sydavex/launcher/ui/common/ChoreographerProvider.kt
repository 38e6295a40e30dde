/*
 * Supplies the calling thread's Choreographer as a reusable function for lazy initialization.
 */
package com.sydavex.launcher.ui.common

import android.view.Choreographer

class ChoreographerProvider : () -> Choreographer {
    override fun invoke(): Choreographer = Choreographer.getInstance()

    companion object {
        val INSTANCE = ChoreographerProvider()
    }
}
