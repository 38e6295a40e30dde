/*
 * Dialog show handler whose kind decides the target type. Kind 0 marks a LauncherActivity as
 * booted and stops the marquee banner. Kind 1 starts a BoostProgressDialog's work and its
 * animations. Any other kind focuses an HtmlDocumentDialog's close button. The target is cast without a
 * check, so kind and target type must match or onShow throws ClassCastException.
 */
package app.launcher.callbacks

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.view.animation.AccelerateDecelerateInterpolator
import app.boost.overlay.BannerManager
import app.boost.overlay.BoostProgressDialog
import app.boost.overlay.ShortcutRunnable
import app.home.recommend.TargetedAnimatorListener
import app.settings.HtmlDocumentDialog
import app.tasks.DispatchTask
import app.ui.misc.AnimationUpdater
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.ui.home.MarqueeBannerView
import kotlin.jvm.internal.Ref

internal class DialogShowListener(
    private val kind: Int,
    private val target: Any,
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface?) {
        when (kind) {
            0 -> {
                val s = target as LauncherActivity
                s.bootDone = true
                s.dialogHidden = false
                BannerManager.bannerView?.let { 
                    MarqueeBannerView.stopScrollAnimation(it) 
                }
            }
            1 -> {
                val s = target as BoostProgressDialog
                // The callback given to boostListener and the DispatchTask posted at 1050 ms
                // receive the same resultRef and doneRef objects, so both see one shared result
                // and completion flag.
                val resultRef = Ref.ObjectRef<Any?>()
                val doneRef = Ref.BooleanRef()
                val callback = PinConfirmCallback(s, resultRef, doneRef, 3)
                s.boostListener.invoke(callback)
                
                val flame = s.flameView
                // The flame starts invisible at half height, then grows to 1.3 vertically and 1.1
                // horizontally over 350 ms; scaleX keeps whatever start value it already had.
                flame.alpha = 0f
                flame.scaleY = 0.5f
                flame.animate()
                    .alpha(1f)
                    .scaleY(1.3f)
                    .scaleX(1.1f)
                    .setDuration(350)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .start()
                
                val iconAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                    // One cycle is 360 × 1.25 = 450 ms, repeated without end; the dialog field is
                    // the only reference kept to this animator.
                    duration = (360 * 1.25).toLong()
                    repeatCount = ValueAnimator.INFINITE
                    addUpdateListener(AnimationUpdater(1, s))
                    start()
                }
                s.iconAnimator = iconAnimator
                
                // Swings from 0.8 to 1.4 and back, 100 ms each way, without end.
                val pulseAnimator = ValueAnimator.ofFloat(0.8f, 1.4f).apply {
                    duration = 100
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE
                    addUpdateListener(TargetedAnimatorListener(1, s))
                    start()
                }
                s.pulseAnimator = pulseAnimator
                
                val handler = s.handler
                // Both runnables go on the dialog's handler: ShortcutRunnable after 450 ms, then
                // DispatchTask after 1050 ms.
                handler.postDelayed(ShortcutRunnable(s, 0), 450)
                handler.postDelayed(DispatchTask(s, doneRef, resultRef, 16), 1050)
            }
            else -> {
                val s = target as HtmlDocumentDialog
                s.closeBtn.requestFocus()
            }
        }
    }
}
