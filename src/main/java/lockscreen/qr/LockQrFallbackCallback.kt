/*
 * Handles the result of a QR image load for the lock overlay. Kind 0 uses the views tagged lockQr
 * and lockQrTitle, and any other kind uses the lockQr2 pair. A non-null bitmap is shown in the
 * image view. A null bitmap leaves the image alone and writes a failure message into the matching
 * title, if that title is a TextView.
 */
package lockscreen.qr

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sydavex.launcher.ui.lock.DeviceLockOverlay

/** 二维码图片加载回调：成功时显示图片，失败时显示提示 */
class LockQrFallbackCallback(
    private val overlay: DeviceLockOverlay,
    private val imageView: ImageView,
    kind: Int,
) : (Bitmap?) -> Unit {
    private val type: Int = kind

    override fun invoke(bitmap: Bitmap?) {
        when (type) {
            0 -> {
                val qrView = overlay.contentFrame.findViewWithTag<View>("lockQr")
                // The identity check discards a result when the tagged view is missing or has been
                // replaced by a different view since the load began.
                if (qrView === imageView) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap)
                    } else {
                        (overlay.contentFrame.findViewWithTag<View>("lockQrTitle") as? TextView)?.text = "二维码图片加载失败"
                    }
                }
            }
            else -> {
                val qr2View = overlay.contentFrame.findViewWithTag<View>("lockQr2")
                if (qr2View === imageView) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap)
                    } else {
                        (overlay.contentFrame.findViewWithTag<View>("lockQr2Title") as? TextView)?.text = "二维码图片加载失败"
                    }
                }
            }
        }
    }
}
