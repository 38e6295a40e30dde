/*
 * Runs one of two actions on a BoostToast: mode 0 springs the icon back to full scale, and any
 * other mode tears the overlay down. Both work on the toast's views, its visible and dismissing
 * flags and its shared handler.
 */
package app.boost.overlay

import android.view.ViewPropertyAnimator
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.common.LucideIconView

class OverlayTask(val owner: BoostToast, val mode: Int) : Runnable {
  override fun run() {
    when(this.mode) {
      0 -> {
        val icon: LucideIconView = this.owner.icon
        var animator: ViewPropertyAnimator = icon.animate()
        animator = animator.scaleX(1.0f)
        animator = animator.scaleY(1.0f)
        animator = animator.setDuration(160L)
        // An overshoot tension of 1.8 lets the scale pass 1.0 briefly before it settles.
        animator = animator.setInterpolator(OvershootInterpolator(1.8f))
        animator.start()
      }
      else -> {
        val scaler: TvScreenScaler = this.owner.scaler
        val windowManager: WindowManager = this.owner.windowManager
        val visible: Boolean = this.owner.visible
        // Every mode other than 0 ends in onDismiss, whichever branch runs, even when visible is
        // already false.
        if (!visible && !this.owner.dismissing) {
          this.owner.dismissing = true
        } else if (visible) {
          this.owner.dismissing = true
          // Passing null drops every pending runnable and message on the shared handler, so
          // nothing queued earlier fires against the removed view.
          this.owner.handler.removeCallbacksAndMessages(null)

          try {
            // If the immediate removal throws, a plain removeView is tried. A second failure is
            // swallowed, and visible is still reset to false.
            windowManager.removeViewImmediate(scaler)
          } catch (e: Throwable) {
            try {
              windowManager.removeView(scaler)
            } catch (e1: Throwable) {
              // removal failures are ignored
            }
          }

          this.owner.visible = false
        }

        this.owner.onDismiss.invoke()
      }
    }

  }
}
