/*
 * Background job of QrCodeGenerator: encodes content as a size × size QR code with the given quiet
 * zone (ZXing), stores the bitmap in the generator's cache and hands it to the callback on the main
 * thread. Content that cannot be encoded gives no callback.
 */
package app.wallpaper

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.sydavex.launcher.ui.common.QrCodeGenerator

class BitmapLoadTask(
    private val content: String,
    private val size: Int,
    private val margin: Int,
    private val callback: (Bitmap) -> Unit
) : Runnable {
    override fun run() {
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to margin,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M
        )
        val matrix = try {
            QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        } catch (e: WriterException) {
            return
        } catch (e: IllegalArgumentException) {
            return
        }
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                pixels[y * width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        synchronized(QrCodeGenerator.lock) {
            QrCodeGenerator.bitmapCache[QrCodeGenerator.cacheKey(content, size, margin)] = bitmap
        }
        QrCodeGenerator.mainHandler.post { callback(bitmap) }
    }
}
