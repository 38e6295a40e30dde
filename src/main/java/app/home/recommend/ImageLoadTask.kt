/*
 * Decodes one picture for the image viewer off the main thread, at most about screen size, and
 * hands the bitmap to the viewer through TaskRunnable kind 15. A file that cannot be decoded
 * leaves the viewer's current image.
 */
package app.home.recommend

import app.filebrowser.MediaUtils
import app.storage.model.FileModel
import com.sydavex.launcher.ui.tools.filemanager.viewers.ImageViewerOverlay

class ImageLoadTask(
    private val item: FileModel,
    private val kind: Int,
    private val overlay: ImageViewerOverlay,
) : Runnable {
    override fun run() {
        val bitmap = MediaUtils.decodeSampledBitmap(item.file, 1920, 1080) ?: return
        overlay.post(TaskRunnable(overlay, 15, bitmap))
    }
}
