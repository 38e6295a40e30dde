/*
 * Exposes LauncherActivity's foreground status as a no-argument Boolean function.
 */
package app.boot

import com.sydavex.launcher.app.LauncherActivity

// 委托给 LauncherActivity 伴生对象提供的状态。
internal object LauncherStateProvider : () -> Boolean {
    override fun invoke(): Boolean =
        LauncherActivity.isLauncherForeground()
}
