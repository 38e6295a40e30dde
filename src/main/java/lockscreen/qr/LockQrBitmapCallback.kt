/*
 * Sets a successfully loaded bitmap on a lock-overlay QR image view, but only while that view is
 * still the one tagged lockQr (kind 0) or lockQr2 (any other kind).
 */
package lockscreen.qr

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.sydavex.launcher.ui.lock.DeviceLockOverlay

/** 二维码图片加载成功回调 */
class LockQrBitmapCallback(
    private val overlay: DeviceLockOverlay,
    private val imageView: ImageView,
    kind: Int,
) : (Bitmap) -> Unit {
    private val type: Int = kind

    override fun invoke(bitmap: Bitmap) {
        when (type) {
            0 -> {
                val qrView = overlay.contentFrame.findViewWithTag<View?>("lockQr")
                // Does nothing if the tag now points to another view or finds none.
                if (qrView === imageView) imageView.setImageBitmap(bitmap)
            }
            else -> {
                val qr2View = overlay.contentFrame.findViewWithTag<View?>("lockQr2")
                if (qr2View === imageView) imageView.setImageBitmap(bitmap)
            }
        }
    }
}
