/*
 * Ticks once a second on the dialog's handler, lowering the shared counter and refreshing the
 * label. When the next value would be 0, it calls dismissSafely instead of reposting, so a
 * 5-second label closes at about 5000 ms.
 */
package app.boost.overlay

import kotlin.jvm.internal.Ref

/**
 * Counts the skip label down once per second and dismisses the dialog when it reaches zero.
 */
class CountdownTask(
    val counter: Ref.IntRef,
    val dialog: SplashDialog,
    val labelUpdater: SplashDialog.SkipLabelUpdater
) : Runnable {
    override fun run() {
        val next = (counter.element - 1).coerceAtLeast(0)
        if (next <= 0) {
            dialog.dismissSafely()
            return
        }
        counter.element = next

        val displayValue = next
        labelUpdater(displayValue)
        dialog.handler.postDelayed(this, 1000)
    }
}
