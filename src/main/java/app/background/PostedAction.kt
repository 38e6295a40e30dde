/*
 * Work posted to a view or handler so that it runs after the current pass. Kind 0 gives the
 * first option of a new option screen the selection and focus. Kind 1 shows a rendered PDF page,
 * unless the viewer has moved to another page meanwhile. Kind 2 hands a loaded screensaver list
 * to the screensaver view, only while it is still in the attach that asked for it and the list is
 * not empty.
 */
package app.background

import android.graphics.Bitmap
import app.screensaver.RemoteScreensaverItem
import com.sydavex.launcher.ui.screensaver.ScreensaverView
import com.sydavex.launcher.ui.tools.PinLockScreen
import com.sydavex.launcher.ui.tools.filemanager.viewers.PdfRendererOverlay

class PostedAction private constructor(
    private val kind: Int,
    private val target: Any,
    private val payload: Any?,
    private val index: Int
) : Runnable {
    constructor(kind: Int, options: List<String>, screen: PinLockScreen) : this(kind, screen, options, 0)

    constructor(overlay: PdfRendererOverlay, bitmap: Bitmap, pageIndex: Int, kind: Int) :
        this(kind, overlay, bitmap, pageIndex)

    constructor(view: ScreensaverView, attach: Int, sources: List<*>) : this(2, view, sources, attach)

    override fun run() {
        when (kind) {
            0 -> {
                val grid = (target as PinLockScreen).gridView
                if ((payload as List<*>).isNotEmpty()) {
                    grid.setSelection(0)
                    grid.requestFocus()
                }
            }
            1 -> {
                val overlay = target as PdfRendererOverlay
                if (overlay.currentPage == index) {
                    overlay.imageView.setImageBitmap(payload as Bitmap)
                    overlay.pageView.text = "${index + 1} / ${overlay.pageCount}"
                }
            }
            else -> {
                val view = target as ScreensaverView
                @Suppress("UNCHECKED_CAST")
                val items = payload as List<RemoteScreensaverItem>
                if (view.attachCount == index && items.isNotEmpty()) view.loadPlaylist(items)
            }
        }
    }
}
