/*
 * The steps of an icon's "not allowed" bounce. Kind 0 ends one bounce: the icon drops back and
 * the next bounce starts with one fewer left. Kind 1 starts [remaining] bounces.
 */
package app.boost.overlay

import com.sydavex.launcher.ui.common.LucideIconView

class DeniedCallback(
    private val view: LucideIconView,
    private val remaining: Int,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> view.animate()
                .translationY(0f)
                .setDuration(340L)
                .withEndAction { FocusAnimator.bounce(view, remaining - 1) }
                .start()
            else -> FocusAnimator.bounce(view, remaining)
        }
    }
}
