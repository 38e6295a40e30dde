/*
 * Function object that passes a slot number, two flags and an optional tag unchanged to
 * screen.actions.focusSlot.
 */
package com.sydavex.launcher.ui.home

/**
 * 作用：首页槽位回调，将参数转交给首页动作。
 */
class HomeItemCallback(
    val screen: HomeScreen
) : (Int, Boolean, Boolean, String?) -> Unit {
    override fun invoke(slot: Int, key: Boolean, source: Boolean, tag: String?) {
        val actions = screen.actions
        screen.launcherActions.onHomeSlotFocus(slot, key, source, tag)
    }
}
