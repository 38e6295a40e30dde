/*
 * A Bitmap-result callback that applies a loaded bitmap to a RoundedImageView through
 * HomeRecommendationBinder.applyBlurBitmap, then signals completion. Both kind branches run the
 * same steps.
 */
package app.home.recommend

import android.graphics.Bitmap
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

class ImageSetter(
    private val onDone: CallbackLambda,
    private val host: HomeRecommendationBinder,
    private val image: RoundedImageView,
    private val kind: Int
) : (Any?) -> Unit {
    override fun invoke(bitmap: Any?) {
        when (kind) {
            0 -> {
                (bitmap as Bitmap?)?.let {
                    HomeRecommendationBinder.applyBlurBitmap(host, image, it)
                }
                // onDone runs whether or not a bitmap arrived, so completion is always reported.
                onDone.invoke()
            }

            else -> {
                (bitmap as Bitmap?)?.let {
                    HomeRecommendationBinder.applyBlurBitmap(host, image, it)
                }
                onDone.invoke()
            }

        }
    }
}
