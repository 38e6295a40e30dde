/*
 * Runnable that performs one of three follow-up jobs on a ThemeScreen, chosen by action. Action 0
 * tries to focus the itemView of the holder laid out at position 0, action 1 calls focusFirstItem,
 * and any other value re-applies the wallpaper. When no holder exists yet, focus is retried once
 * through ThemeScreenFocusTask, which does not post again.
 */
package app.background

import android.widget.ImageView
import app.ui.misc.WallpaperLoader
import com.sydavex.launcher.ui.tools.ThemeScreen

class ThemeScreenTask(
    @JvmField val screen: ThemeScreen,
    @JvmField val action: Int
) : Runnable {
    override fun run() {
        val mode = action
        val themeScreen = screen
        when (mode) {
            0 -> { // focus the first item, or try again after a short delay
                val recyclerView = themeScreen.recyclerView
                val holder = recyclerView.findViewHolderForAdapterPosition(0)
                if (holder != null) {
                    holder.itemView.requestFocus()
                } else {
                    // The retry keeps action 0, so the position-0 focus gets one more attempt
                    // after 40 ms; if F still returns null there, nothing further happens.
                    recyclerView.postDelayed(ThemeScreenFocusTask(themeScreen, 0), 40L)
                }
            }
            1 -> {
                themeScreen.focusFirstItem()
            }
            else -> { // drop a leading ImageView, then apply the wallpaper again
                // A task that runs after the screen has left the window changes nothing.
                if (themeScreen.isAttachedToWindow) {
                    val firstChild = themeScreen.getChildAt(0) as? ImageView
                    if (firstChild != null) {
                        themeScreen.removeViewAt(0)
                    }
                    WallpaperLoader.applyWallpaperToView(themeScreen, themeScreen)
                }
            }
        }
    }
}
