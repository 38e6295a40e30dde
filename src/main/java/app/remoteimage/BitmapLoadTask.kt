/*
 * Loads a bitmap on a worker thread and always reports through onResult, with null on any failure.
 * A local path that names a non-empty file is decoded and cached under cacheKey. Remote paths, and
 * local paths without a usable file, go through fetchBitmap.
 */
package app.remoteimage

import android.content.Context
import android.graphics.Bitmap
import android.os.Process
import app.network.UrlResolver
import java.io.File

internal class BitmapLoadTask(
    private val path: String,
    private val cacheKey: String,
    private val onResult: (Bitmap?) -> Unit,
    private val reqWidth: Int,
    private val reqHeight: Int,
    private val context: Context,
) : Runnable {
    override fun run() {
        // Runs the decode at background priority so it competes less with foreground threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        val loaded: Bitmap? =
            if (!UrlResolver.isRemoteUrl(path)) {
                val file = File(path)
                if (file.isFile && file.length() > 0L) {
                    runCatching { RemoteImageLoader.decodeSampledFile(file, reqWidth, reqHeight) }
                        .getOrNull()
                        ?.also { RemoteImageLoader.putBitmap(it, cacheKey) }
                } else {
                    // A local path whose file is missing or empty still falls back to fetchBitmap.
                    runCatching {
                        RemoteImageLoader.fetchBitmap(context, path, cacheKey, reqWidth, reqHeight)
                    }.getOrNull()
                }
            } else {
                runCatching {
                    RemoteImageLoader.fetchBitmap(context, path, cacheKey, reqWidth, reqHeight)
                }.getOrNull()
            }
        // Runs on this worker thread, and also runs when loaded is null.
        onResult(loaded)
    }
}
