/*
 * Wraps the activity as a String callback that passes every text to message.
 */
package com.sydavex.launcher.app

/** 转发到 [LauncherActivity.showToast]。 */
internal class MessageFunctionRef(private val activity: LauncherActivity) : (String) -> Unit {
    override fun invoke(msg: String) = activity.showToast(msg)
}
