/*
 * One focusable tile of the home recommendation grid: its slot key, its slot index, its focus
 * frame, the container it sits in and its corner radius.
 */
package app.boost.overlay

import android.view.View
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

data class TileElement(
    val slotKey: String,
    val slot: Int,
    val frame: FocusOutlineFrame,
    val container: View,
    val cornerRadius: Float,
)
