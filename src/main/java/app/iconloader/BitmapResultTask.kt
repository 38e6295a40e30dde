/*
 * Passes a bitmap to a callback on whichever thread runs it. Every kind value makes the same call.
 */
package app.iconloader

import android.graphics.Bitmap

class BitmapResultTask(
    val callback: (Bitmap) -> Unit,
    val bitmap: Bitmap,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> callback(bitmap)
            1 -> callback(bitmap)
            else -> callback(bitmap)
        }
    }
}
