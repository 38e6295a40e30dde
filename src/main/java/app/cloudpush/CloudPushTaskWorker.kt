/*
 * Downloads files described by JSON push tasks and hands each result to follow-up work posted on
 * the main thread. processPushTask checks the task, resolves the URL, and picks a target folder
 * and file name. It rejects unsafe paths, non-media wallpapers and screensavers, and pushes over
 * the cap, then streams the body to disk while posting progress. Finished or rejected ids go into
 * handledTaskIds, which stops a task from being processed twice, and are then reported complete to
 * the server. scheduleNext and stop control the delayed polls queued on delayHandler.
 */
package app.cloudpush

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import app.tasks.DispatchTask
import app.network.ClientBuilders
import app.numeric.trimScreensaverCache
import app.tasks2.UiActionTask
import app.wallpaper.WallpaperUtils
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushProgressBanner
import java.io.File
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class CloudPushTaskWorker(
    val context: Context,
    client: OkHttpClient?,
    val bgExecutor: ExecutorService,
    val progressBanner: RemotePushProgressBanner?,
    val player: FileActionPanel?,
    val onReceived: (File) -> Unit
) {
    /**
     * Uses the given client, or builds one when it is null; downloads and completion reports both
     * go through it.
     */
    val httpClient: OkHttpClient = client ?: ClientBuilders.createClientBuilder(context, null, null).build()

    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Kept apart from mainHandler so stop() clears only the pending polls and leaves queued
     * progress and dispatch posts in place.
     */
    val delayHandler = Handler(Looper.getMainLooper())

    /**
     * Ids of tasks already finished or rejected. mutableSetOf keeps insertion order, and
     * markHandled relies on that order to drop the oldest ids first.
     */
    val handledTaskIds = Collections.synchronizedSet(mutableSetOf<String>())

    var running = false

    var paused = false

    var card1Mode = "lan"
    var card2Mode = "server"
    /**
     * Logs only when either mode actually changes.
     */
    fun setCardModes(card1Mode: String, card2Mode: String) {
        val changed = this.card1Mode != card1Mode || this.card2Mode != card2Mode
        this.card1Mode = card1Mode
        this.card2Mode = card2Mode
        if (changed) {
            Logger.d("CloudPushTaskWorker", "Card modes updated: card1=${this.card1Mode}, card2=${this.card2Mode}")
        }
    }

    /**
     * Makes blocking OkHttp calls for the download and the completion report, so it must run off
     * the main thread; all UI follow-ups are posted to mainHandler. A blank id or URL returns
     * without marking the task handled.
     */
    fun processPushTask(task: JSONObject) {
        val taskId = task.optString("id")
        val type = task.optString("type", "file")
        val title = task.optString("fileName", "push_file_${System.currentTimeMillis()}")
        val fileName = FileUtils.stripApkVersion(title)
        var fileUrl = task.optString("fileUrl")
        if (taskId.isBlank()) return
        if (fileUrl.isBlank()) return
        if (handledTaskIds.contains(taskId)) return
        Logger.i("CloudPushTaskWorker", "Processing push task: id=$taskId, type=$type, fileName=$fileName, url=$fileUrl")
        // Relative URLs are resolved against the API host.
        if (!fileUrl.startsWith("http://") && !fileUrl.startsWith("https://")) {
            fileUrl = "https://api.push.example/".trimEnd('/') + fileUrl
        }
        val downloadUrl = fileUrl.trim()
        val receiveDir = if (type == "wallpaper") {
            File(context.filesDir, "wallpaper").also {
                it.mkdirs()
            }
        } else if (type == "screensaver") {
            File(context.filesDir, "screensaver").also {
                it.mkdirs()
            }
        } else {
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val receiveDir = File(downloadDir, "remote_push")
            if (!receiveDir.mkdirs() && !receiveDir.exists()) {
                File(context.filesDir, "remote_push").also {
                    it.mkdirs()
                }
            } else {
                receiveDir
            }
        }
        // Wallpapers and screensavers get a unique name, for example "beach.png" becomes
        // "beach_<millis>_417.png". A name with no dot gets "jpg", and a blank base name is
        // replaced by the type.
        val saveFileName = if (type == "wallpaper" || type == "screensaver") {
            val extension = fileName.substringAfterLast('.', "jpg")
            val prefix = fileName.substringBeforeLast('.').take(20).ifBlank { type }
            val suffix = (100..999).random()
            "${prefix}_${System.currentTimeMillis()}_${suffix}.${extension}"
        } else fileName
        val saveFile = File(receiveDir, saveFileName)
        // Canonical paths resolve "..", so a name such as "../x" that points outside the folder is
        // rejected and still reported complete.
        if (!isInsideDir(receiveDir, saveFile)) {
            Logger.w("CloudPushTaskWorker", "Reject push outside receive directory: $fileName")
            markHandled(taskId)
            reportComplete(taskId)
            mainHandler.post(CloudPushPollTask(this, 1))
            return
        }
        if ((type.equals("wallpaper", ignoreCase = true) || type.equals("screensaver", ignoreCase = true)) && !FileUtils.isMediaFile(saveFileName)) {
            Logger.w("CloudPushTaskWorker", "Reject non-media wallpaper/screensaver push: $fileName")
            markHandled(taskId)
            reportComplete(taskId)
            mainHandler.post(CloudPushPollTask(this, 2))
            return
        }

        // At most 20 stored items, unless a file of the same name is already there.
        val storedName = Regex(Regex.escape(fileName.substringBeforeLast('.').take(20).ifBlank { type }) +
            "_\\d+_\\d{3}\\." + Regex.escape(fileName.substringAfterLast('.', "jpg")))
        when (type) {
            "wallpaper" -> {
                val wallpaperFiles = WallpaperUtils.cleanupCache(context)
                // Once 20 items are stored, a new push is accepted only if a file with the same
                // name, or a renamed copy of it, already exists.
                if (wallpaperFiles.size >= 20) {
                    if (wallpaperFiles.none { it.name == fileName || storedName.matches(it.name) }) {
                        Logger.w("CloudPushTaskWorker", "Reject wallpaper push over limit: $fileName")
                        markHandled(taskId)
                        reportComplete(taskId)
                        mainHandler.post(BannerRetryTask(this, 2))
                        return
                    }
                }
            }
            "screensaver" -> {
                val screensaverFiles = trimScreensaverCache(context)
                if (screensaverFiles.size >= 20) {
                    if (screensaverFiles.none { it.name == fileName || storedName.matches(it.name) }) {
                        Logger.w("CloudPushTaskWorker", "Reject screensaver push over limit: $fileName")
                        markHandled(taskId)
                        reportComplete(taskId)
                        mainHandler.post(CloudPushPollTask(this, 3))
                        return
                    }
                }
            }
            else -> {}
        }
        var writing = false
        try {
            val request = Request.Builder()
                .url(downloadUrl)
                .get()
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Logger.w("CloudPushTaskWorker", "Push task download failed with code: " + response.code)
                    mainHandler.post(BannerRetryTask(this, 0))
                    return
                }
                val body = response.body
                // OkHttp returns -1 when the length is unknown, and a missing body gives 0; in
                // both cases no percentage progress is posted.
                val contentLength = body?.contentLength() ?: 0L
                val isApk = type == "apk" || fileName.endsWith(".apk", ignoreCase = true)
                mainHandler.post(UiUpdateTask(this, isApk, fileName))
                body?.source()?.inputStream()?.use { input ->
                    writing = true
                    saveFile.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var downloaded = 0L
                        var read = input.read(buffer)
                        var lastPct = -1
                        while (read != -1) {
                            output.write(buffer, 0, read)
                            downloaded += read
                            if (contentLength > 0) {
                                // Example: 5,000 of 10,000 bytes gives 50. The value is held
                                // between 0 and 99 and posted only when it changes, so there are
                                // at most 100 posts.
                                val pct = (downloaded * 100 / contentLength).toInt().coerceIn(0, 99)
                                if (pct != lastPct) {
                                    lastPct = pct
                                    mainHandler.post(UiActionTask(pct, 1, this))
                                }
                            }
                            read = input.read(buffer)
                        }
                    }
                    writing = false
                }
                Logger.i("CloudPushTaskWorker", "Push task download complete: $fileName (${saveFile.length()} bytes)")
                // Marking the task handled before reporting and dispatching keeps a poll that
                // arrives meanwhile from downloading it again.
                markHandled(taskId)
                reportComplete(taskId)
                mainHandler.post(DispatchTask(this, saveFile, type, 2))
            }
        } catch (e: Throwable) {
            Logger.e("CloudPushTaskWorker", "Push task download error: $taskId", e)
            // Only a copy that failed midway leaves a partial file to delete; the task stays
            // unhandled so it can be retried.
            if (writing) saveFile.delete()
            mainHandler.post(CloudPushPollTask(this, 1))
        }
    }

    private fun isInsideDir(dir: File, file: File): Boolean = runCatching {
        // The trailing separator keeps a sibling such as "remote_push2" from passing as inside
        // "remote_push". Any I/O error counts as outside.
        file.canonicalPath.startsWith(dir.canonicalPath + File.separator)
    }.getOrDefault(false)

    fun markHandled(taskId: String) {
        if (taskId.isBlank()) return
        handledTaskIds.add(taskId)
        // Once over 500 ids, drop the oldest down to 250.
        if (handledTaskIds.size > 500) {
            synchronized(handledTaskIds) {
                val iterator = handledTaskIds.iterator()
                while (iterator.hasNext() && handledTaskIds.size > 250) {
                    iterator.next()
                    iterator.remove()
                }
            }
        }
    }

    fun reportComplete(taskId: String) {
        if (taskId.isBlank()) return
        // Any failure is swallowed, so a report that doesn't arrive never stops the download flow.
        runCatching {
            val completeUrl = "http://api.push.example/".trimEnd('/') + "/api/v1/client/device/push-tasks/$taskId/complete"
            val body = "{}".toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(completeUrl)
                .method("POST", body)
                .build()
            httpClient.newCall(request).execute().use { }
        }
    }

    fun scheduleNext(delayMs: Long) {
        // Does nothing once stop() has cleared running.
        if (!running) return
        delayHandler.postDelayed(CloudPushPollTask(this, 0), delayMs)
    }

    fun stop() {
        running = false
        delayHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Convenience form that uses a single-thread executor and no banner or panel.
     */
    constructor(context: Context, client: OkHttpClient?, onFileDownloaded: (File) -> Unit) : this(
        context,
        client,
        Executors.newSingleThreadExecutor(NamedThreadFactory(0)),
        null,
        null,
        onFileDownloaded
    )

}
