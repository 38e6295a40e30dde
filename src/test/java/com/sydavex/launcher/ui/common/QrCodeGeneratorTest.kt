/*
 * Checks that QrCodeGenerator renders a bitmap that decodes back to its content and that it caches
 * the bitmap by content, size and margin until the bitmap is recycled. It also checks that image
 * URLs are recognized by the extension of their path. The load helper drives the asynchronous
 * loadBitmap to completion: it waits on the generator's executor, then drains the main looper,
 * before reading what the callback stored.
 */
package com.sydavex.launcher.ui.common

import android.graphics.Bitmap
import android.os.Looper
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QrCodeGeneratorTest {
    /**
     * Returns null if the callback has not fired by the time both the executor and the main looper
     * have been drained.
     */
    private fun load(content: String, size: Int, margin: Int): Bitmap? {
        var result: Bitmap? = null
        QrCodeGenerator.loadBitmap(content, size, margin) { result = it }
        // Blocking on an empty task submitted after the load waits until the executor has reached
        // it; the looper idle below then runs anything the load posted to the main thread.
        QrCodeGenerator.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    @Test
    fun codeDecodesToItsContentAndIsServedFromTheCacheAfterwards() {
        // The query mixes ASCII with multi-byte characters, so an exact decode also shows
        // non-ASCII text survives encoding.
        val content = "http://127.0.0.1:8080/api/v1/client/push?s=设备-1"
        val bitmap = load(content, 240, 1)!!
        assertEquals(240, bitmap.width)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // The bitmap's pixels are read back as luminance and decoded with ZXing's QR reader, so an
        // exact text match proves the round trip.
        assertEquals(content, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)

        var cached: Bitmap? = null
        // Nothing is drained here, so assertSame passing shows that a cached hit calls back before
        // loadBitmap returns.
        QrCodeGenerator.loadBitmap(content, 240, 1) { cached = it }
        assertSame(bitmap, cached)
        // The same content and size with margin 2 is a miss, so the margin is part of the cache
        // key.
        assertNull(QrCodeGenerator.getCachedBitmap(content, 240, 2))
        bitmap.recycle()
        // Once recycled, the bitmap is no longer served from the cache.
        assertNull(QrCodeGenerator.getCachedBitmap(content, 240, 1))
    }

    @Test
    fun imageUrlIsJudgedByItsPathInAnyCase() {
        // The extension counts in upper case and with a query after it; an extension that appears
        // only inside the query (line below) does not.
        assertTrue(QrCodeGenerator.isImageUrl("http://a/b/A.PNG?x=1"))
        assertTrue(QrCodeGenerator.isImageUrl("/sdcard/qr.webp"))
        assertFalse(QrCodeGenerator.isImageUrl("http://a/img?f=a.png"))
    }
}
