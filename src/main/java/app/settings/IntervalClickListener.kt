/*
 * Click handler for an interval option. It saves the chosen slide interval, records that the user
 * set it, refreshes the checked marks and notifies the screensaver-change callback.
 */
package app.settings

import android.view.View
import com.sydavex.launcher.ui.settings.ScreensaverPanel

class IntervalClickListener(private val panel: ScreensaverPanel, private val interval: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val editor = panel.preferences.launcherPrefs.edit().putInt("screensaver_slide_interval", interval)
        editor.putBoolean("user_configured_screensaver_interval", true)
        editor.apply()
        panel.refreshChecked(); panel.curatedSource.invoke()
    }
}
