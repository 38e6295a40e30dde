/*
 * Runs a three-stage boost-finish animation on a BoostProgressDialog. Each stage schedules the
 * next by passing a new ShortcutRunnable as the end action of its animation. Mode 0 stops the icon
 * animator, shows the acceleration title, bursts the ring, stretches the flame and flies the icon
 * up. Mode 1 fades and shrinks the content. The last stage dismisses the dialog and calls its
 * callback.
 */
package app.boost.overlay

import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

class ShortcutRunnable(
    private val owner: BoostProgressDialog,
    private val mode: Int,
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                // If the dialog is already done, the chain stops here, and no later stage is
                // scheduled.
                if (!owner.done) {
                    owner.iconAnimator?.cancel()
                    // The horizontal offset is reset to 0 so the upward flight starts from the
                    // centre, whatever offset the cancelled animator left.
                    owner.iconContainer.translationX = 0f
                    owner.titleView.text = "极速穿透加速中…"
                    owner.ringView.apply {
                        alpha = 0.85f
                        scaleX = 0.6f
                        scaleY = 0.6f
                        animate()
                            .scaleX(2.2f)
                            .scaleY(2.2f)
                            .alpha(0f)
                            .setDuration(400L)
                            .setInterpolator(DecelerateInterpolator())
                            .start()
                    }
                    owner.flameView.animate()
                        .scaleY(2.2f)
                        .scaleX(1.3f)
                        .setDuration(200)
                        .start()
                    owner.iconContainer.animate()
                        .translationY(-240f)
                        .alpha(0f)
                        .setDuration(450L)
                        .setInterpolator(AccelerateInterpolator(2f))
                        .withEndAction(ShortcutRunnable(owner, 1))
                        .start()
                }
            }
            1 -> {
                if (!owner.done) {
                    owner.contentLayout.animate()
                        .alpha(0f)
                        .scaleX(0.92f)
                        .scaleY(0.92f)
                        .setDuration(220L)
                        .withEndAction(ShortcutRunnable(owner, 2))
                        .start()
                }
            }
            else -> {
                // The final stage does not check done, so once reached it always dismisses and
                // notifies.
                owner.dismiss()
                owner.dismissCallback()
            }
        }
    }
}
