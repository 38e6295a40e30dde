/*
 * Handles focus changes for three item kinds, picked by mode, with first and second cast to match.
 * App cells in the group dialog record the focused position, and shortcut tiles recolor their
 * title and report focus. Province tiles in the weather city picker switch the city column.
 */
package app.dialog

import android.view.View
import com.sydavex.launcher.ui.home.ShortcutAdapter
import com.sydavex.launcher.ui.home.WeatherCityPickerDialog

class ItemFocusListener(
    private val index: Int,
    private val mode: Int,
    private val first: Any,
    private val second: Any,
) : View.OnFocusChangeListener {
    /**
     * Weather picker tiles always use mode 2.
     */
    constructor(owner: WeatherCityPickerDialog, cityIndex: Int, item: WeatherCityPickerDialog.CityItem) :
        this(cityIndex, 2, owner, item)

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (mode) {
            0 -> {
                val dialog = first as AppGroupDialog
                val holder = second as AppGroupDialog.AppItemHolder
                if (hasFocus) {
                    dialog.focusedIndex = holder.bindingAdapterPosition.takeIf { it != -1 } ?: index
                }
            }
            1 -> {
                val holder = first as ShortcutAdapter.ShortcutViewHolder
                val adapter = second as ShortcutAdapter
                // -1 is opaque white as an ARGB int, and 0x99FFFFFF is white at about 60% alpha,
                // so unfocused titles are dimmed.
                holder.tile.titleView.setTextColor(if (hasFocus) -1 else 0x99FFFFFF.toInt())
                if (hasFocus) {
                    adapter.listener(holder)
                }
            }
            else -> {
                val dialog = first as WeatherCityPickerDialog
                val item = second as WeatherCityPickerDialog.CityItem
                if (hasFocus) {
                    // The city column is rebuilt only when focus reaches a different province;
                    // cityIndex keeps the province of the committed city.
                    if (dialog.provinceIndex != index) {
                        dialog.provinceIndex = index
                        dialog.rebuildCityColumn()
                    }
                    dialog.updateProvinceHighlights()
                } else {
                    // Losing focus clears the focused look; the tile stays selected when its
                    // index equals cityIndex.
                    item.applyState(focused = false, selected = index == dialog.cityIndex)
                }
            }
        }
    }
}
