/*
 * Highlights wallpaper-screen views on focus change. A focused view gets a 3-pixel white stroke
 * when its background is a GradientDrawable, and its container is scaled to 1.05 and lifted by 8;
 * all of this is reset on focus loss. On focus gain the screen scrolls to the view, but a view
 * with no width yet has that work posted to its queue to run later. The custom-input and card
 * kinds also store the focused view in screen.tabBar, which DpadKeyListener reads to restore
 * focus; the tab-bar kind does not.
 */
package app.background

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import app.ui.misc.setElevationCompat
import app.ui.misc.setTranslationZCompat
import com.sydavex.launcher.ui.tools.WallpaperScreen

/**
 * 焦点缩放监听器，用于 WallpaperScreen 中卡片/标签栏的焦点动画。
 */
internal class FocusScaleListener(
    val view: View,
    val layout: FrameLayout,
    val screen: WallpaperScreen,
    val kind: Int
) : View.OnFocusChangeListener {

    /**
     * Any kind other than 0 or 1 is handled as a card container.
     */
    companion object {
        const val KIND_CUSTOM_INPUT = 0
        const val KIND_TAB_BAR = 1
        const val KIND_CARD_CONTAINER = 2
    }

    /**
     * This constructor takes the container before the view, the reverse of the primary
     * constructor, and always uses the card-container kind.
     */
    constructor(layout: FrameLayout, view: View, screen: WallpaperScreen) : this(view, layout, screen, KIND_CARD_CONTAINER)

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (kind) {
            KIND_CUSTOM_INPUT -> {
                // A view without a GradientDrawable background skips the stroke but is still
                // scaled.
                val bg = view.background as? GradientDrawable
                bg?.apply { if (hasFocus) setStroke(3, Color.WHITE) else setStroke(0, Color.TRANSPARENT) }

                layout.scaleX = if (hasFocus) 1.05f else 1.0f
                layout.scaleY = if (hasFocus) 1.05f else 1.0f
                layout.setElevationCompat(if (hasFocus) 8f else 0f)

                if (hasFocus) {
                    screen.tabBar = v
                    // Only a view with a nonzero width is scrolled to immediately; otherwise a
                    // runnable carrying the screen and view is posted instead.
                    if (v.width > 0) screen.ensureFocusVisible(v)
                    else v.post(WallpaperFocusRunnable(screen, v, 2))
                }
            }
            KIND_TAB_BAR -> {
                val bg = view.background as? GradientDrawable
                bg?.apply { if (hasFocus) setStroke(3, Color.WHITE) else setStroke(0, Color.TRANSPARENT) }

                layout.scaleX = if (hasFocus) 1.05f else 1.0f
                layout.scaleY = if (hasFocus) 1.05f else 1.0f
                layout.setElevationCompat(if (hasFocus) 8f else 0f)

                if (hasFocus) {
                    if (v.width > 0) screen.ensureFocusVisible(v)
                    else v.post(WallpaperFocusRunnable(screen, v, 2))
                }
            }
            else -> {
                layout.scaleX = if (hasFocus) 1.05f else 1.0f
                layout.scaleY = if (hasFocus) 1.05f else 1.0f
                // Cards are lifted through translationZ, where the other kinds use elevation.
                layout.setTranslationZCompat(if (hasFocus) 8f else 0f)

                val bg = view.background as? GradientDrawable
                bg?.apply { if (hasFocus) setStroke(3, Color.WHITE) else setStroke(0, Color.TRANSPARENT) }

                if (hasFocus) {
                    screen.tabBar = v
                    if (v.width > 0) screen.ensureFocusVisible(v)
                    else v.post(WallpaperFocusRunnable(screen, v, 1))
                }
            }
        }
    }
}
