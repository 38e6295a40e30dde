/*
 * Runnable that puts a loaded bitmap into an ImageView in one of two modes. The file-browser
 * constructor sets mode 0 for file thumbnails, and the app constructor sets mode 1 for app icons.
 * Both store their arguments in the shared Any? fields, which run() casts back according to mode.
 * In the app constructor the context field holds the package name, and callback holds a function.
 */
package app.tasks

import android.graphics.Bitmap
import android.widget.FrameLayout
import android.widget.ImageView
import app.boost.overlay.IconLoader as AppIconBinder
import app.iconloader.IconLoader
import app.storage.model.FileModel
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView

/**
 * Tasks for loading icons
 */
class IconLoadTask private constructor(
    val context: Any?,
    val image: ImageView,
    val item: Any?,
    val icons: Any?,
    val callback: Any?,
    val bitmap: Bitmap?,
    val mode: Int
) : Runnable {
    /**
     * icon loader for apps
     */
    constructor(
        bitmap: Bitmap?,
        packageName: String?,
        imageView: RoundedImageView,
        appItem: AppItem?,
        iconLoader: IconLoader,
        callBack: () -> Unit
    ) : this(packageName, imageView, appItem, iconLoader, callBack, bitmap, 1)

    /**
     * icon loader for file manager
     */
    constructor(
        context: FileBrowserView,
        imageView: ImageView,
        item: FileModel,
        adapter: FileBrowserView.FileBrowserAdapter,
        container: FrameLayout,
        bitmap: Bitmap?
    ) : this(context, imageView, item, adapter, container, bitmap, 0)

    override fun run() {
        when (mode) {
            0  -> {
                val browser = context as FileBrowserView
                val fileItem = item as FileModel
                val container = callback as FrameLayout
                // Skips a detached browser and a stale result. The image tag must still be this
                // file's absolute path, because the view may have been reused for another file
                // since the load began.
                if (browser.detached || image.tag != fileItem.file.absolutePath) return
                // The thumbnail is styled before the bitmap is set, and the bitmap itself may be
                // null.
                FileBrowserView.FileBrowserAdapter.styleThumbnail(image, container, showOverlay = true)
                image.setImageBitmap(bitmap)
            }

            else -> {
                val imageView = image as RoundedImageView
                val iconLoader = icons as IconLoader
                @Suppress("UNCHECKED_CAST")
                val callBack = callback as () -> Unit
                // With no bitmap, loading falls back to the package name stored in context.
                // Otherwise the given bitmap is shown directly, and the callback is passed along
                // in both cases.
                if (bitmap == null) {
                    AppIconBinder.loadIconOrFallback(context as String?, imageView, item as AppItem?, iconLoader, callBack)
                } else {
                    AppIconBinder.showBitmap(imageView, callBack, bitmap)
                }
            }
        }
    }
}
