/*
 * True only when LauncherActivity.instance exists and isActivityAlive accepts it.
 */
package app.boot

import app.numeric.isActivityAlive
import com.sydavex.launcher.app.LauncherActivity

object DesktopOpenedCheck : () -> Boolean {
    override fun invoke(): Boolean {
        val desktop = LauncherActivity.instance
        return desktop != null && desktop.isActivityAlive()
    }
}
