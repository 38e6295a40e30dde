/*
 * Moves focus between the cards of a grid in response to D-pad keys, with one listener per card
 * built from that card's row, column and flat index. Row lengths come from rows, and focus targets
 * are looked up by position in the flat cards list. Center or Enter clicks the card, and up from
 * the top row hands control to the owner's navigateUpListener.
 */
package app.tasks

import android.view.KeyEvent
import android.view.View
import com.sydavex.launcher.ui.tools.filemanager.browser.VolumeOverviewView

class CardGridKeyListener(
    private val card: View,
    private val row: Int,
    private val owner: VolumeOverviewView,
    private val column: Int,
    private val rows: ArrayList<List<*>>,
    private val cards: ArrayList<View>,
    private val index: Int,
    private val columnCount: Int,
) : View.OnKeyListener {
    override fun onKey(
        v: View,
        keyCode: Int,
        event: KeyEvent,
    ): Boolean {
        // Only ACTION_DOWN (0) events are acted on; every other action returns false, so the event
        // stays unhandled.
        if (event.action != 0) return false
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                card.performClick()
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (row < rows.size - 1) {
                    val nextRow = row + 1
                    val lastInRow = rows[nextRow].size - 1
                    // Clamps the column to the length of the next row, which may be shorter. For
                    // example, column 2 above a two-card row becomes column 1, at flat index
                    // nextRow*3+1.
                    val nextColumn = if (column > lastInRow) lastInRow else column
                    // Cards are laid out three per row
                    cards.getOrNull(nextRow * 3 + nextColumn)?.requestFocus()
                    return true
                }
                // On the last row the event is left unhandled, so the default focus search can
                // still run.
                return false
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (row == 0) {
                    // The key is consumed even when navigateUpListener is null.
                    owner.navigateUpListener?.invoke()
                } else {
                    val prevRow = row - 1
                    val lastInRow = rows[prevRow].size - 1
                    val prevColumn = if (column > lastInRow) lastInRow else column
                    cards.getOrNull(prevRow * 3 + prevColumn)?.requestFocus()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (column > 0) {
                    cards.getOrNull(index - 1)?.requestFocus()
                    return true
                }
                return false
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (column < columnCount - 1) {
                    cards.getOrNull(index + 1)?.requestFocus()
                    return true
                }
                return false
            }
            else -> {
                return false
            }
        }
    }
}
