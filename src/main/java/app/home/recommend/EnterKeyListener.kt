/*
 * Advances the hero slide when a confirm key is released, handing the shared item list and index
 * holder to HomeSlideCards.
 */
package app.home.recommend

import android.view.KeyEvent
import android.view.View
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import com.sydavex.launcher.ui.theme.recommendation.RecommendationSpec
import com.sydavex.launcher.ui.theme.recommendation.SlideCardBuilder
import kotlin.jvm.internal.Ref

internal class EnterKeyListener(
    private val items: ArrayList<RecommendationSpec.ArtSlide>,
    private val index: Ref.IntRef,
    private val host: HomeRecommendationBinder,
) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only codes 23 and 66 (DPAD_CENTER, ENTER) on ACTION_UP are consumed; key-down or null
        // events return false and pass on.
        if (keyCode != 23 && keyCode != 66) return false
        if (event?.action != 1) return false
        SlideCardBuilder.updateHeroSlide(list = items, idx = index, host = host)
        return true
    }
}
