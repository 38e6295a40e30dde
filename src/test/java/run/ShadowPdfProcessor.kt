/*
 * Stand-in for the box's PDF engine (the native library behind PdfProcessor, which the host lacks),
 * named in robolectric.properties. It reads the page count and the page sizes from the file and
 * draws no page content: a page shows as the viewer's white sheet.
 */
package run

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfProcessor
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileInputStream
import java.io.IOException

@Implements(PdfProcessor::class, isInAndroidSdk = false)
class ShadowPdfProcessor {
    private var pageSizes = emptyList<Pair<Int, Int>>()

    @Implementation
    protected fun __constructor__() {}

    /** Each "/Type /Page" object is a page, sized by its own MediaBox or else the document's first one. */
    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        val box = Regex("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*]")
        fun size(within: String) = box.find(within)?.destructured?.let { (x0, y0, x1, y1) ->
            (x1.toFloat() - x0.toFloat()).toInt() to (y1.toFloat() - y0.toFloat()).toInt()
        }
        val documentSize = size(text) ?: (612 to 792)
        pageSizes = Regex("obj(.*?)endobj", RegexOption.DOT_MATCHES_ALL).findAll(text).map { it.groupValues[1] }
            .filter { Regex("/Type\\s*/Page(?![a-zA-Z])").containsMatchIn(it) }
            .map { size(it) ?: documentSize }.toList()
    }

    @Implementation
    fun getNumPages(): Int = pageSizes.size

    @Implementation
    fun getPageWidth(page: Int): Int = pageSizes[page].first

    @Implementation
    fun getPageHeight(page: Int): Int = pageSizes[page].second

    @Implementation
    fun retainPage(page: Int) {}

    @Implementation
    fun releasePage(page: Int) {}

    @Implementation
    fun renderPage(page: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, renderFormFields: Boolean) {}

    @Implementation
    fun scaleForPrinting(): Boolean = false

    @Implementation
    fun ensurePdfDestroyed() {}

    companion object {
        @JvmStatic
        @Implementation
        protected fun __staticInitializer__() {}
    }
}
