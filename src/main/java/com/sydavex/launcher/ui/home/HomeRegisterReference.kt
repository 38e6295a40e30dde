/*
 * Adapts HomeScreen.register into a three-argument function value, passing key, group and view
 * through unchanged.
 */
package com.sydavex.launcher.ui.home

import android.view.View

class HomeRegisterReference(private val screen: HomeScreen) : Function3<String, String, View, Unit> {
    override fun invoke(key: String, group: String, view: View): Unit = screen.register(key, group, view)
}
