/*
 * The backdrop behind a focus dock: the current wallpaper, loaded off the main thread when the
 * view is attached (FileOpener2 kind 10) and shown cropped to the view.
 */
package com.sydavex.launcher.ui.home

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import app.wallpaper.FileOpener2

class FocusDockBackdropView(context: Context) : ImageView(context) {
    init {
        scaleType = ScaleType.CENTER_CROP
        isFocusable = false
    }

    fun setBackdrop(bitmap: Bitmap) {
        if (!bitmap.isRecycled) setImageBitmap(bitmap)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post(FileOpener2(10, this))
    }
}
