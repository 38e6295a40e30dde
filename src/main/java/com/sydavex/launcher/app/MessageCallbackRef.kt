/*
 * Wraps the activity as a String function that hands each text straight to message.
 */
package com.sydavex.launcher.app

/** 转发到 [LauncherActivity.showToast]。 */
internal class MessageCallbackRef(private val activity: LauncherActivity) : (String) -> Unit {
    override fun invoke(msg: String) = activity.showToast(msg)
}
