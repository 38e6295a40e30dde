/*
 * Shows a finished image in an ImageView; a null result leaves the view as it is. Kind 1 fills a
 * full-screen background and kind 2 a preview, both cropped to the view.
 */
package app.ui.misc

import android.graphics.Bitmap
import android.widget.ImageView

class BitmapViewCallback(private val view: ImageView, private val kind: Int) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        if (bitmap == null || bitmap.isRecycled) return
        if (kind == 1 || kind == 2) view.scaleType = ImageView.ScaleType.CENTER_CROP
        view.setImageBitmap(bitmap)
    }
}
