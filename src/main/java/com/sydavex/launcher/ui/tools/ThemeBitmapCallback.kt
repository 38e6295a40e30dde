/*
 * Applies a loaded cover only if the holder's image tag still equals the requested tag, so stale
 * results are dropped. A bitmap replaces the container background; null triggers onMissing.
 */
package com.sydavex.launcher.ui.tools

import android.graphics.Bitmap
import app.background.ThemeScreenAction

class ThemeBitmapCallback(
    private val holder: ThemeScreen.ThemeAdapter.ThemeViewHolder,
    private val tag: String,
    private val onMissing: ThemeScreenAction
) : (Bitmap?) -> Unit {
    override fun invoke(bmp: Bitmap?) {
        if (holder.coverImage.getTag() == tag && bmp != null) { holder.coverImage.setImageBitmap(bmp); holder.coverContainer.background = null }
        else if (bmp == null && holder.coverImage.getTag() == tag) onMissing.invoke()
    }
}
