/*
 * Switches the home content container between GONE and VISIBLE, and does nothing when there is no
 * home screen or no container.
 */
package com.sydavex.launcher.app

import android.view.View

/** 按参数隐藏或显示首页的内容容器。 */
internal class HomeViewVisibilityAction(private val activity: LauncherActivity) : (Boolean) -> Unit {
    override fun invoke(hide: Boolean) {
        val c = activity.homeScreen?.contentContainer ?: return
        c.visibility = if (hide) View.GONE else View.VISIBLE
    }
}
