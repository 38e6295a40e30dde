/*
 * Watches a view's layout and acts when the view has a positive width and height and either its
 * size changed or the image has no drawable yet. It then posts ThemeApplyRunnable in mode 1 to the
 * frame. For example, a change from 0 by 0 to 408 by 556 posts it, while a move without a resize
 * posts nothing once an image is set.
 */
package app.home.recommend

import android.view.View
import android.widget.ImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

internal class CoverLayoutListener(val slotIndex: Int, val imageView: ImageView, val frame: FocusOutlineFrame, val host: HomeRecommendationBinder) : View.OnLayoutChangeListener {
    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val widthChanged = (right - left).takeIf { it > 0 }
        val heightChanged = (bottom - top).takeIf { it > 0 }
        val layoutChanged = right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop
        if (widthChanged != null && heightChanged != null && (layoutChanged || imageView.drawable == null)) {
            frame.post(ThemeApplyRunnable(host, frame, imageView, slotIndex, kind = 1))
        }
    }
}
