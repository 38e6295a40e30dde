/*
 * Holds only the Surface enum, whose two constants are GRID and DIALOG.
 */
package com.sydavex.launcher.ui.common

object FocusMarqueePolicy {
    enum class Surface {
        GRID,
        DIALOG;
    }
}
