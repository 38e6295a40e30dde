package app.ui.misc

import android.graphics.Bitmap

/** No-op callback for a decoded bitmap. */
val BitmapSink = { _: Bitmap? -> }
