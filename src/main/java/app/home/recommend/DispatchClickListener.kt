/*
 * Provides one click listener that serves three uses, chosen by kind, with value, ref and owner
 * cast to match. Kind 0 advances the hero slide. Kind 1 reports the currently indexed carousel
 * item. Any other kind applies a file as the custom screensaver and refreshes the screen with
 * focus restored to that item.
 */
package app.home.recommend

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.desktop.CarouselSlideItem
import app.screensaver.ScreensaverManager
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import com.sydavex.launcher.ui.theme.recommendation.RecommendationSpec
import com.sydavex.launcher.ui.theme.recommendation.SlideCardBuilder
import com.sydavex.launcher.ui.tools.ScreensaverScreen
import java.io.File
import kotlin.jvm.internal.Ref

class DispatchClickListener(
    val value: Any?,
    val ref: Any?,
    val owner: Any?,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val tt = (value as ArrayList<RecommendationSpec.ArtSlide>)!!
                val nn = (ref as Ref.IntRef)!!
                val af = (owner as HomeRecommendationBinder)!!
                // Hands the slide list, the shared index ref and the host to updateHeroSlide.
                SlideCardBuilder.updateHeroSlide(tt, nn, af)
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val items = (value as List<CarouselSlideItem>)!!
                val index = (ref as Ref.IntRef)!!
                @Suppress("UNCHECKED_CAST")
                val onItemClick = (owner as (CarouselSlideItem) -> Unit)!!
                // An out-of-range index falls back to the first item. An empty list makes first()
                // throw.
                onItemClick.invoke(items.getOrNull(index.element) ?: items.first())
            }
            else -> {
                val file = (value as File)!!
                val iconFrame = (ref as FrameLayout)!!
                val owner = (owner as ScreensaverScreen)!!
                val path = file.absolutePath
                val parentLayout = iconFrame.parent as? LinearLayout
                // The frame's position within its LinearLayout parent, or 0 if the parent is
                // something else. Together with the path it tells the refresh where to put focus
                // back.
                val index = parentLayout?.indexOfChild(iconFrame) ?: 0
                val prefs = owner.preferences
                ScreensaverManager.applyCustomFile(prefs, file)
                // Carousel mode is read after the file is applied, so the toast matches the new
                // state.
                owner.showToast(
                    if (ScreensaverManager.isCarouselMode(prefs)) "已设为轮播我的屏保"
                    else "已设为当前屏保"
                )
                owner.refreshContent(ScreensaverScreen.FocusTarget.Uploaded(path, index))
            }
        }
    }

}
