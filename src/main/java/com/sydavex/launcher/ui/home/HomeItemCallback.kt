/*
 * Function object that passes a slot number, two flags and an optional tag unchanged to
 * the home actions' onHomeSlotFocus.
 */
package com.sydavex.launcher.ui.home

/**
 * 作用：首页槽位回调，将参数转交给首页动作。
 */
class HomeItemCallback(
    val screen: HomeScreen
) : (Int, Boolean, Boolean, String?) -> Unit {
    override fun invoke(slot: Int, key: Boolean, source: Boolean, tag: String?) {
        screen.launcherActions.onHomeSlotFocus(slot, key, source, tag)
    }
}
