/*
 * Handles D-pad keys for one city entry of WeatherCityPickerDialog and acts only on key-down
 * events. Up on the first city and down on the last are consumed and passed to
 * FocusAnimator.shiftFocus from the entry's container. Up or down anywhere else returns false, so
 * default focus movement applies. Left is always consumed the same way, and right moves focus to
 * the selected city through picker.scrollToSelectedCity().
 */
package app.boost.overlay

import android.view.KeyEvent
import android.view.View
import com.sydavex.launcher.ui.home.WeatherCityPickerDialog

internal class WeatherCityKeyListener(
    private val picker: WeatherCityPickerDialog,
    private val cityPos: Int,
    private val cityInfo: WeatherCityPickerDialog.CityItem
) : View.OnKeyListener {

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        val cv = cityInfo.container
        val pos = cityPos
        // 长按时每重复 4 次才移动一次焦点
        val rc = event.repeatCount
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (pos != 0) return false
                if (rc == 0 || rc % 4 == 0) FocusAnimator.shiftFocus(
                    cv,
                    View.FOCUS_UP
                )
                return true
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (pos != picker.provinces.size - 1) return false
                if (rc == 0 || rc % 4 == 0) FocusAnimator.shiftFocus(
                    cv,
                    View.FOCUS_DOWN
                )
                return true
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (rc == 0 || rc % 4 == 0) FocusAnimator.shiftFocus(
                    cv,
                    View.FOCUS_LEFT
                )
                return true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                picker.scrollToSelectedCity()
                return true
            }

            else -> return false
        }
    }
}
