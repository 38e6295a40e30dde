/*
 * First stop for every key event of the launcher activity. It reaches the activity only through
 * the callbacks given in onCreate: while the screensaver is shown a key only wakes the launcher;
 * otherwise the idle countdown restarts, BACK is swallowed during a screen transition, a key with
 * a configured app or key-map rule launches it, and a D-pad key with nothing focused gives focus
 * to the screen on show. Everything else returns false for the normal dispatch.
 */
package app.launcher.callbacks

import android.view.KeyEvent
import android.view.View
import com.sydavex.launcher.domain.LauncherScreen

class NavCallbacks(
    private val isScreensaverShown: () -> Boolean,
    private val wakeUp: () -> Unit,
    private val resetIdleTimer: () -> Unit,
    private val isBackBlocked: () -> Boolean,
    private val currentScreen: () -> LauncherScreen?,
    private val launchKeyApp: (Int) -> Boolean,
    private val launchKeyMapRule: (KeyEvent) -> Boolean,
    private val settingsScreen: () -> View?,
    private val homeScreen: () -> View?,
    private val allAppsScreen: () -> View?,
    private val currentFocus: () -> View?
) {
    /** Returns true when the event was used up here and must not reach the views. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (isScreensaverShown()) {
            if (event.action == KeyEvent.ACTION_DOWN) wakeUp()
            return true
        }
        resetIdleTimer()
        val keyCode = event.keyCode
        if (keyCode == KeyEvent.KEYCODE_BACK && isBackBlocked()) return true
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) return false
        // Remote shortcut keys: a stored key-to-app binding first, then the downloaded key map.
        if (!isNavigationKey(keyCode) && (launchKeyApp(keyCode) || launchKeyMapRule(event))) return true
        if (currentFocus() == null && isDirectionKey(keyCode)) {
            val screen = when (currentScreen()) {
                LauncherScreen.SETTINGS -> settingsScreen()
                LauncherScreen.ALL_APPS, LauncherScreen.APP_PICKER -> allAppsScreen()
                LauncherScreen.HOME -> homeScreen()
                else -> null
            }
            if (screen != null && screen.requestFocus()) return true
        }
        return false
    }

    private fun isDirectionKey(keyCode: Int) = keyCode == KeyEvent.KEYCODE_DPAD_UP ||
        keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT

    private fun isNavigationKey(keyCode: Int) = isDirectionKey(keyCode) ||
        keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER ||
        keyCode == KeyEvent.KEYCODE_BACK
}
