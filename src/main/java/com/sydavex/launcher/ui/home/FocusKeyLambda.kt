/*
 * Binds a key and a direction on screen.focusEngine, together with a FocusDirectionAction built
 * from that same direction.
 */
package com.sydavex.launcher.ui.home

import app.boost.overlay.FocusDirectionAction

class FocusKeyLambda(val screen: HomeScreen) : Function2<String, Int, Unit> {
    override fun invoke(key: String, direction: Int) { screen.focusEngine.bindKeyAction(key, direction, FocusDirectionAction(direction)) }
}
