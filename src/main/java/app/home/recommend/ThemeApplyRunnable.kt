/*
 * Defers a HomeRecommendationBinder.captureViewSnapshot call for one tile, so it can be posted and
 * run later with the owner, frame, image view and index it was built with. Both values of kind
 * lead to the same call with the same arguments.
 */
package app.home.recommend

import android.widget.ImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

class ThemeApplyRunnable(
    val owner: HomeRecommendationBinder,
    val frame: FocusOutlineFrame,
    val view: ImageView,
    val index: Int,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val frame = frame
                val index = index
                val view = view
                val owner = owner
                HomeRecommendationBinder.captureViewSnapshot(owner, frame, view, index)
            }
            else -> {
                val frame = frame
                val index = index
                val view = view
                val owner = owner
                HomeRecommendationBinder.captureViewSnapshot(owner, frame, view, index)
            }
        }
    }
}
