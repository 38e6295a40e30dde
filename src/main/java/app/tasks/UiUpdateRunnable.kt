/*
 * Applies file browser icons and device info values, chosen by kind from the untyped data, image,
 * frame and extra slots. Kind 0 loads an APK icon and posts it to the browser's main handler. Kind
 * 1 puts an already decoded thumbnail into a row's image view. Any other kind fills four rows of
 * the device info panel with string values.
 */
package app.tasks

import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.filebrowser.MediaUtils
import app.storage.model.FileModel
import app.ui.misc.setClipToOutlineCompat
import com.sydavex.launcher.ui.settings.DeviceInfoPanel
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView

class UiUpdateRunnable(
    val view: LinearLayout,
    val data: Any?,
    val image: Any?,
    val frame: Any?,
    val extra: Any?,
    val kind: Int
) : Runnable {

    /**
     * Builds a kind 1 update. The arguments are reordered so that data holds the item, image the
     * view, frame the bitmap and extra the container, matching the casts in that branch.
     */
    constructor(
        browserView: FileBrowserView,
        imageView: ImageView,
        item: FileModel,
        bitmap: Bitmap,
        frameLayout: FrameLayout
    ) : this(browserView, item, imageView, bitmap, frameLayout, 1)

    override fun run() {
        when (kind) {
            0 -> {
                val root = view as FileBrowserView
                val model = data as FileModel
                val imageView = image as ImageView
                val adapter = frame as FileBrowserView.FileBrowserAdapter
                val container = extra as FrameLayout
                // Loads the APK icon at size 200 on the current thread; when this yields null
                // nothing is posted, and the row's icon stays unchanged.
                val apkBitmap =
                    MediaUtils.getApkIcon(root.context, model.file, 200)
                if (apkBitmap != null) {
                    root.mainHandler.post(
                        IconLoadTask(
                            root,
                            imageView,
                            model,
                            adapter,
                            container,
                            apkBitmap
                        )
                    )
                }
            }
            1 -> {
                val root = view as FileBrowserView
                val imageView = image as ImageView
                val model = data as FileModel
                val bitmap = frame as Bitmap
                val container = extra as View
                // Skip views that were recycled for another file in the meantime
                if (!root.detached && imageView.tag == model.file.absolutePath) {
                    // Padding is cleared and CENTER_CROP is set so the thumbnail fills the view.
                    // The container is then clipped to its outline and its background removed, so
                    // the image shows without the row's frame.
                    imageView.setPadding(0, 0, 0, 0)
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    imageView.setImageBitmap(bitmap)
                    setClipToOutlineCompat(container, true)
                    container.background = null
                }
            }
            else -> {
                val root = view as DeviceInfoPanel
                root.wifiMacRow.setValue(data as String)
                root.wiredMacRow.setValue(image as String)
                root.lanIpRow.setValue(frame as String)
                // Only serialRow gets the extra true argument.
                root.serialRow.setValue(extra as String, true)
            }
        }
    }
}
