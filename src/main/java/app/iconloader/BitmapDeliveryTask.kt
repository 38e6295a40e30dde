/*
 * Delivers a bitmap to a callback when run. All five kind branches make the identical call, so
 * kind does not change the outcome.
 */
package app.iconloader

import android.graphics.Bitmap

class BitmapDeliveryTask(
    val callback: (Bitmap?) -> Unit,
    val bitmap: Bitmap?,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> callback(bitmap)
            1 -> callback(bitmap)
            2 -> callback(bitmap)
            3 -> callback(bitmap)
            else -> callback(bitmap)
        }
    }
}
