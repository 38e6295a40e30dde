/*
 * Writes a downloaded wallpaper bitmap into the active wallpaper file (WebP, through a temporary
 * file so a reader never sees half a file), then records the source it came from and tells the
 * wallpaper listeners.
 */
package app.imaging

import android.content.Context
import android.graphics.Bitmap
import app.wallpaper.WallpaperUtils
import java.io.File

class SaveBitmapTask(
    private val file: File,
    private val context: Context,
    private val source: String,
    private val bitmap: Bitmap,
) : Runnable {
    override fun run() {
        val temp = File(file.parentFile, file.name + ".tmp")
        val saved = runCatching {
            file.parentFile?.mkdirs()
            temp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.WEBP, 90, it) } && temp.renameTo(file)
        }.getOrDefault(false)
        if (!saved) {
            temp.delete()
            return
        }
        WallpaperUtils.saveActiveSource(context, source)
        WallpaperUtils.runOnMainThread()
    }
}
