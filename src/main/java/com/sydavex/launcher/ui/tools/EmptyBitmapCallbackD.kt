/*
 * Bitmap callback that accepts any bitmap, including null, and does nothing.
 */
package com.sydavex.launcher.ui.tools

import android.graphics.Bitmap

object EmptyBitmapCallbackD : (Bitmap?) -> Unit { override fun invoke(b: Bitmap?) = Unit }
