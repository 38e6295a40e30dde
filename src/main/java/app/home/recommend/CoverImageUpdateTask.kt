/*
 * Shows a finished cover bitmap on a carousel page, but only if that page is still current. It
 * sets the bitmap and corner radius and hides the placeholder. It can also restore the fade views
 * and report readiness, then tells the outline frame its content changed.
 */
package app.home.recommend

import android.graphics.Bitmap
import android.view.View
import app.image.RemoteImageListener
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import kotlin.jvm.internal.Ref

/**
 * 落地页推荐区海报图片就绪后的更新任务。
 * host 已销毁或当前页已变化时直接返回。
 */
internal class CoverImageUpdateTask(
    private val host: HomeRecommendationBinder,
    private val currentIndex: Ref.IntRef,
    private val boundIndex: Int,
    private val imageView: Ref.ObjectRef<RoundedImageView>,
    private val bitmap: Bitmap,
    private val cornerRadius: Float,
    private val placeholderView: Ref.ObjectRef<RoundedImageView>,
    private val notifyOnLoad: Boolean,
    private val callback: RemoteImageListener,
    private val frame: FocusOutlineFrame,
    private val fadeViews: ArrayList<View>,
) : Runnable {
    override fun run() {
        // When the page is stale, the callback is never called and the frame is not invalidated.
        if (host.destroyed || currentIndex.element != boundIndex) return
        imageView.element.setImageBitmap(bitmap)
        imageView.element.setCornerRadiusPx(cornerRadius)
        // The placeholder is hidden by alpha rather than visibility, so it keeps its layout space.
        placeholderView.element.alpha = 0f
        // The fade views are restored before onReady fires, so the listener sees them already
        // reset.
        if (notifyOnLoad) {
            HomeRecommendationBinder.restoreAndClear(fadeViews)
            callback.onReady()
        }
        // 通知外框内容已变化
        frame.onContentInvalidated?.invoke()
    }
}
