/*
 * Exposes FocusNavigator.registerBridge as a function value, passing the key, the integer code and
 * the action callback straight through.
 */
package com.sydavex.launcher.ui.home

import app.launcher.focus.FocusNavigator

class BridgeRegisterReference(private val focusNavigator: FocusNavigator) : Function3<String, Int, Function0<Unit>, Unit> {
    override fun invoke(key: String, code: Int, action: Function0<Unit>): Unit = focusNavigator.bindKeyAction(key, code) { action() }
}
