/*
 * A click on an option of the option screen: the row becomes the checked one, the list redraws
 * its tick, and the screen's callback receives the row index.
 */
package app.background

import android.view.View
import android.widget.AdapterView
import com.sydavex.launcher.ui.tools.PinLockScreen

class OptionItemClickListener(
    private val screen: PinLockScreen,
    private val adapter: ChoiceListAdapter
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        screen.gridView.setItemChecked(position, true)
        adapter.notifyDataSetChanged()
        screen.callback.onOption(position)
    }
}
