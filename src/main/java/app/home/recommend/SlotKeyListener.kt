/*
 * Handles keys for two kinds of focusable items. Kind 0 serves a home recommendation tile and
 * treats MENU like a long press, with the same three-way choice: ignore download slots, select an
 * item for empty slots, or open onSearchText. The other kind serves a city row in
 * WeatherCityPickerDialog. It keeps focus inside the city list at its ends, sends LEFT to the
 * current province row, and throttles held arrows.
 */
package app.home.recommend

import android.view.KeyEvent
import android.view.View
import app.boost.overlay.FocusAnimator
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.home.WeatherCityPickerDialog
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import weather.Province

class SlotKeyListener(
    val owner: Any,
    val slot: Int,
    val item: Any?,
    val view: Any?,
    val kind: Int,
) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean = when (kind) {
        0 -> {
            val item = item
            val slot = slot
            val view = view
            val owner = owner
            val rs = owner as HomeRecommendationBinder
            val frame = view as FocusOutlineFrame
            // MENU is consumed on both down and up but acts only on the first down, so a held key
            // does not repeat the action.
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    when {
                        rs.isDownloadSlot(slot) -> Unit
                        rs.isSlotEmpty(slot, item as AppItem?) && !rs.isTileBlank(slot) -> rs.onItemSelected(slot)
                        else -> rs.onSearchText(slot, item as AppItem?, frame)
                    }
                }
                true
            } else {
                false
            }
        }
        else -> with(owner as WeatherCityPickerDialog) {
            val province = item as Province
            val cityItem = view as WeatherCityPickerDialog.CityItem
            if (event.action == KeyEvent.ACTION_DOWN) {
                val itemView = cityItem.container
                val cityIndex = slot
                // Held keys only move focus on the first press and every fourth repeat.
                val shouldStop = when (keyCode) {
                    // Only the top city handles UP itself. Other rows return false and leave the
                    // move to default handling, without the throttle.
                    KeyEvent.KEYCODE_DPAD_UP -> if (cityIndex == 0) {
                        if (event.repeatCount == 0 || event.repeatCount % 4 == 0) {
                            FocusAnimator.shiftFocus(itemView, 33)
                        }
                        true
                    } else {
                        false
                    }
                    // Likewise, DOWN is handled here only on the last city, which is found from
                    // province.cities.size.
                    KeyEvent.KEYCODE_DPAD_DOWN -> if (cityIndex == province.cities.size - 1) {
                        if (event.repeatCount == 0 || event.repeatCount % 4 == 0) {
                            FocusAnimator.shiftFocus(itemView, 130)
                        }
                        true
                    } else {
                        false
                    }
                    // LEFT is consumed even when provinceIndex has no province item, and in that
                    // case focus does not move.
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        provinceItems.getOrNull(provinceIndex)?.container?.requestFocus()
                        true
                    }
                    // RIGHT is consumed on every repeat, so held presses in between neither move
                    // focus here nor fall through.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> if (event.repeatCount == 0 || event.repeatCount % 4 == 0) {
                        FocusAnimator.shiftFocus(itemView, 66)
                        true
                    } else {
                        true
                    }
                    else -> false
                }
                shouldStop
            } else {
                false
            }
        }
    }
}
