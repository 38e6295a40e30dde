/*
 * Notifies the visibility listener, then brings home when the lock is visible and either newly
 * shown or homeCheck fails.
 */
package app.lockscreen

class VisibilityChangeTask(
    val owner: DeviceLockController,
    val visible: Boolean,
    val changed: Boolean
) : Runnable {
    override fun run() {
        owner.onVisibilityChanged?.invoke(visible)
        if (visible && (changed || !owner.homeCheck())) {
            owner.bringHome()
        }
    }
}
