/*
 * Holds one shortcut cell's key, slot index, focus frame, marquee label and icon corner radius.
 */
package app.boost.overlay

import com.sydavex.launcher.ui.common.MarqueeTextView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

data class ShortcutViewBinding(
    val key: String,
    val slot: Int,
    val frame: FocusOutlineFrame,
    val label: MarqueeTextView,
    val iconRadius: Float,
)
