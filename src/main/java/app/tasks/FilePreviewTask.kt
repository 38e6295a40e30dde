/*
 * Computes preview details for a file and posts them back through panel.mainHandler. The two
 * public constructors differ only in argument order, which selects the branch: (panel, item)
 * counts a folder's visible entries, and (item, panel) reads a video's duration and thumbnail.
 */
package app.tasks

import android.media.MediaMetadataRetriever
import app.filebrowser.MediaUtils
import app.storage.model.FileModel
import app.wallpaper.VideoThumbnails
import com.sydavex.launcher.ui.tools.filemanager.browser.FilePreviewPanel
import java.util.Locale

class FilePreviewTask private constructor(
    @JvmField val branch: Int,
    @JvmField val item: FileModel,
    @JvmField val panel: FilePreviewPanel
) : Runnable {
    constructor(item: FileModel, panel: FilePreviewPanel) : this(1, item, panel)

    constructor(panel: FilePreviewPanel, item: FileModel) : this(0, item, panel)

    override fun run() {
        when (branch) {
            0 -> {
                // Counts names not starting with a dot; if list() returns null or anything throws,
                // the task ends without posting.
                val count: Int = runCatching {
                    val dir = item.file
                    val entries = dir.list()
                    if (entries != null) {
                        var n = 0
                        for (name in entries) {
                            if (!name.startsWith(".")) {
                                n++
                            }
                        }
                        n
                    } else null
                }.getOrNull() ?: return
                panel.mainHandler.post(DispatchTask(panel, item, count, 0))
            }
            else -> {
                // duration stays null if the metadata is missing or not numeric, or if retrieval
                // throws; the thumbnail is still attempted afterwards.
                val duration: String? = runCatching {
                    val retriever = MediaMetadataRetriever()
                    val ms = try {
                        retriever.setDataSource(item.file.absolutePath)
                        val raw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        raw?.toLongOrNull()
                    } finally {
                        retriever.release()
                    }
                    ms?.let {
                        // Example: 3,725,000 ms gives h 1, m 2, s 5 and "01:02:05"; 125,000 ms
                        // gives h 0 and "02:05".
                        val h: Long = (it / 3_600_000L)
                        val m: Long = (it % 3_600_000L / 60_000L)
                        val s: Long = (it % 60_000L / 1_000L)
                        if (h > 0) {
                            String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s)
                        } else {
                            String.format(Locale.getDefault(), "%02d:%02d", m, s)
                        }
                    }
                }.getOrNull()

                // Fixed 380x260 size for the thumbnail request.
                val panelWidth = 380
                val panelHeight = 260
                val thumbnail = VideoThumbnails.createThumbnail(item.file.absolutePath, panelWidth, panelHeight)
                // Only non-null thumbnails are cached, keyed by absolute path.
                if (thumbnail != null) {
                    MediaUtils.thumbnailCache.put(item.file.absolutePath, thumbnail)
                }

                // Posted even when thumbnail and duration are both null.
                panel.mainHandler.post(MultiTaskRunnable(panel, item, thumbnail, duration))
            }
        }
    }
}
