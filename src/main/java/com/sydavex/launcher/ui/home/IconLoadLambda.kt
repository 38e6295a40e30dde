/*
 * Sets a loaded bitmap on the icon view only if it is non-null and not recycled. In every case it
 * then marks the badge binder's content as ready.
 */
package com.sydavex.launcher.ui.home

import android.graphics.Bitmap
import com.sydavex.launcher.ui.common.RoundedImageView
import app.ui.misc.BadgeBinder

class IconLoadLambda(val view: RoundedImageView, val callback: BadgeBinder) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) { if (bitmap != null && !bitmap.isRecycled) view.setImageBitmap(bitmap); callback.markContentReady() }
}
