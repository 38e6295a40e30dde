/*
 * On focus gain, stores the key as the focus home and as the zone's focus key in host preferences.
 * It then records the key as fallbackKey if it is top-row, or as lastKey if it is neither top-row
 * nor an app slot, and calls the optional callback, ignoring its result.
 */
package app.launcher.focus

import android.view.View

internal class FocusChangeListener(
    private val host: FocusNavigator,
    private val key: String,
    private val zone: String,
    private val callback: (() -> Boolean)?,
    private val view: View,
    private val fallback: ((Boolean) -> Unit)?
) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            val prefs = host.preferences
            prefs.focusHome = key
            prefs.setFocusZone(zone, key)

            // Update fallback / last keys
            val isTopRow = FocusNavigator.isTopControlRow(zone, key)
            if (isTopRow) {
                host.fallbackKey = key
            } else if (!FocusNavigator.isTopControlRow(zone, key) && !FocusNavigator.isAppSlot(zone, key)) {
                host.lastKey = key
            }

            callback?.invoke()
        }

        // On both gain and loss, a handler registered in host.backgroundGuards for the constructor's
        // view wins over fallback; with neither, nothing more runs.
        val handler = host.backgroundGuards[this@FocusChangeListener.view]
            ?: fallback ?: return
        handler(hasFocus)
    }
}
