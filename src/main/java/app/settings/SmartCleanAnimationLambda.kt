/*
 * Once a boost preparation is ready, starts a linear 0 to 100 integer animation and feeds each
 * frame to a ProgressAnimListener of kind 2, along with the preparation.
 */
package app.settings

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import app.boost.BoostPreparation
import com.sydavex.launcher.ui.settings.SmartCleanPanel
import ui.views.ProgressAnimListener

// ── Lambda 桥接 ──

class SmartCleanAnimationLambda(
    private val panel: SmartCleanPanel,
) : (BoostPreparation) -> Unit {

    override fun invoke(prep: BoostPreparation) {
        ValueAnimator.ofInt(0, 100).apply {
            // The duration is 1800 ms, so progress rises by about 5.6 per 100 ms.
            duration = 1800L
            interpolator = LinearInterpolator()
            addUpdateListener(ProgressAnimListener(panel, 2, prep))
            start()
        }
    }
}
