/*
 * Forwards its three arguments to HomeScreen.register in the order given, the same way the other
 * register adapter does.
 */
package com.sydavex.launcher.ui.home

import android.view.View

class HomeRegisterAltReference(private val screen: HomeScreen) : Function3<String, String, View, Unit> {
    override fun invoke(first: String, second: String, third: View): Unit = screen.register(first, second, third)
}
