/*
 * The LAN push server on port 9999 (also reached as CastServer and FilePushServer). start binds one
 * ServerSocket and hands every accepted connection to app.dispatch.DispatchRunnable kind 3, which
 * answers the routes with the helpers below. receiveUpload saves a posted file (multipart or raw
 * body) into the wallpaper, screensaver or remote_push folder and tells the listeners on the main
 * thread: onMessage(name) when a transfer starts, onProgress(percent) while it runs; kind 3 then
 * posts onFileSaved, or onDone when the upload failed.
 */
package app.jank

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import app.background.BackgroundTask
import app.cloudpush.FileUtils
import app.dispatch.DispatchRunnable
import app.perf.JankMonitor
import app.wifi.connection.NetworkAddresses
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * One server socket, one listener list and one cached thread pool are shared by the whole process,
 * so several clients can be served at once, each on its own pool thread.
 */
object PushServer {
    const val port = 9999

    interface PushListener {
        fun onProgress(percent: Int)
        fun onFileSaved(file: File, type: String)
        fun onDone()
        fun onMessage(message: String)
    }

    class SavedFile(val file: File, val type: String)

    class UploadResult(val savedFile: SavedFile?, val error: String?)

    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write, so a listener can be added or removed while a progress post is walking the
     * list on the main thread.
     */
    val listeners = CopyOnWriteArrayList<PushListener>()
    val executor = Executors.newCachedThreadPool()

    @Volatile
    var serverSocket: ServerSocket? = null

    fun addListener(listener: PushListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: PushListener) {
        listeners.remove(listener)
    }

    /** Binds port 9999 once; a failed bind leaves the server stopped so a later call retries. */
    @Synchronized
    fun start(context: Context) {
        // isClosed == false holds only for an existing open socket, so a null field or a closed
        // socket falls through and a new bind is tried.
        if (serverSocket?.isClosed == false) return
        val appContext = context.applicationContext
        val socket = runCatching {
            ServerSocket().apply {
                reuseAddress = true
                // reuseAddress has to be set before bind to take effect, so a restart can rebind
                // the port while an earlier connection on it is still closing.
                bind(InetSocketAddress(port))
            }
        }.getOrNull() ?: return
        serverSocket = socket
        JankMonitor.start()
        Thread({
            // The loop watches its own local socket, not the field; once accept throws, for
            // example after that socket is closed, runCatching gives null and the break ends the
            // thread.
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                executor.execute(DispatchRunnable(appContext, 3, client))
            }
        }, "PushServer").start()
    }

    fun getServerUrl(context: Context): String =
        "http://" + NetworkAddresses.getIpAddress(context).trim() + ":" + port

    fun serverAddress(context: Context): String = getServerUrl(context)

    fun writeJson(out: OutputStream, code: Int, json: String) {
        writeResponse(out, code, "application/json; charset=utf-8", json.toByteArray(Charsets.UTF_8))
    }

    fun writeResponse(out: OutputStream, code: Int, contentType: String, body: ByteArray) {
        val reason = when (code) {
            200 -> "OK"
            400 -> "Bad Request"
            405 -> "Method Not Allowed"
            else -> "Error"
        }
        val head = "HTTP/1.1 $code $reason\r\n" +
            "Content-Type: $contentType\r\n" +
            "Access-Control-Allow-Origin: *\r\n" +
            "Content-Length: ${body.size}\r\n" +
            "Connection: close\r\n\r\n"
        out.write(head.toByteArray(Charsets.UTF_8))
        out.write(body)
    }

    /** The /log and /jank page: the recorded frame drops, newest first. */
    fun writeLogPage(out: OutputStream) {
        val rows = JankMonitor.records.reversed().joinToString("") { JankItemFormatter(it) }
        val html = "<!DOCTYPE html><html><head><meta charset='utf-8'>" +
            "<meta name='viewport' content='width=device-width,initial-scale=1'><title>卡顿日志</title></head>" +
            "<body style='font-family:sans-serif;margin:16px;'><h3>卡顿记录 (${JankMonitor.records.size})</h3>" +
            "<p><a href='/log/download'>下载日志</a></p>" +
            rows.ifEmpty { "<p style='color:#64748b;'>暂无卡顿记录</p>" } + "</body></html>"
        writeResponse(out, 200, "text/html; charset=utf-8", html.toByteArray(Charsets.UTF_8))
    }

    /** The /log/download file: this process's logcat lines followed by the jank records. */
    fun writeLogFile(out: OutputStream) {
        val log = runCatching {
            // -d dumps the buffer and exits instead of following it, -t 2000 keeps the last 2000
            // lines and --pid limits them to this process; any failure leaves the log part empty,
            // and the jank lines are still sent.
            val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-t", "2000", "--pid=" + android.os.Process.myPid()))
            process.inputStream.bufferedReader().use { it.readText() }
        }.getOrDefault("")
        val jank = JankMonitor.records.joinToString("\n") {
            "${it.timeStr} ${it.durationMs}ms skipped=${it.skippedFrames}${if (it.isSevere) " severe" else ""}"
        }
        val body = (log + "\n" + jank + "\n").toByteArray(Charsets.UTF_8)
        // The header is written here instead of through writeResponse because it adds
        // Content-Disposition, which makes a browser save the body as launcher-log.txt.
        val head = "HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\n" +
            "Content-Disposition: attachment; filename=\"launcher-log.txt\"\r\n" +
            "Access-Control-Allow-Origin: *\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
        out.write(head.toByteArray(Charsets.UTF_8))
        out.write(body)
    }

    /** The upload page; it posts the chosen files to the address it was opened with. */
    fun handleGet(ctx: Context, out: OutputStream) {
        // The script sends the files one at a time: each upload starts from the onload of the one
        // before, and onerror does not call next, so the files after a network error are not sent.
        val html = "<!DOCTYPE html><html><head><meta charset='utf-8'>" +
            "<meta name='viewport' content='width=device-width,initial-scale=1'><title>推送到电视</title></head>" +
            "<body style='font-family:sans-serif;margin:24px;text-align:center;'>" +
            "<h2>推送文件到电视</h2><input id='f' type='file' multiple><p id='s'></p>" +
            "<script>var s=document.getElementById('s');" +
            "document.getElementById('f').onchange=function(){var fs=this.files,i=0;(function next(){" +
            "if(i>=fs.length){s.textContent='全部发送完成';return;}var fd=new FormData();fd.append('file',fs[i]);" +
            "var x=new XMLHttpRequest();x.open('POST',location.pathname+location.search);" +
            "x.upload.onprogress=function(e){if(e.lengthComputable)s.textContent=fs[i].name+' '+Math.round(e.loaded*100/e.total)+'%';};" +
            "x.onload=function(){s.textContent=fs[i].name+(x.status==200?' 已发送':' 发送失败');i++;next();};" +
            "x.onerror=function(){s.textContent='发送失败';};x.send(fd);})();};</script></body></html>"
        writeResponse(out, 200, "text/html; charset=utf-8", html.toByteArray(Charsets.UTF_8))
    }

    fun receiveUpload(ctx: Context, input: InputStream, contentLength: Long, contentType: String, hint: String): UploadResult {
        // The counter wraps the raw stream before parsing, so the multipart framing also counts
        // toward the percent; the 64 KiB buffer serves the many single-byte reads below from
        // memory.
        val counter = CountingInput(BufferedInputStream(input, 64 * 1024), contentLength)
        // Any exception during parsing or saving becomes an error result with the exception's
        // message, or a fixed text when it has none.
        return runCatching { readUpload(ctx, counter, contentType, hint) }
            .getOrElse { UploadResult(null, it.message ?: "保存失败") }
    }

    private fun readUpload(ctx: Context, counter: CountingInput, contentType: String, hint: String): UploadResult {
        // Example: multipart/form-data; boundary="XyZ" captures XyZ, with or without the quotes; a
        // type with no boundary parameter is saved as one raw body.
        val boundary = Regex("boundary=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(contentType)?.groupValues?.get(1)
        if (boundary == null) {
            // Example: image/png; charset=x gives png, and a type without a slash gives bin.
            val ext = contentType.substringAfter('/', "bin").substringBefore(';').trim().ifEmpty { "bin" }
            return saveBody(ctx, counter, "upload_${System.currentTimeMillis()}.$ext", hint, null)
        }
        // ISO-8859-1 turns each char into exactly one byte, so the delimiter compares byte for
        // byte with the body; its leading CRLF belongs to the delimiter, not to the data before
        // it.
        val delimiter = ("\r\n--" + boundary).toByteArray(Charsets.ISO_8859_1)
        // Skips the preamble up to the first boundary line.
        readUntil(counter, delimiter.copyOfRange(2, delimiter.size), null)
        var type = hint
        while (true) {
            // After a boundary, the rest of its line is empty when another part follows and starts
            // with -- on the closing boundary, so -- or the end of input means no file part was
            // found.
            val after = readLine(counter)
            if (after.startsWith("--") || counter.ended) return UploadResult(null, "未收到文件")
            val headers = generateSequence { readLine(counter).takeIf { it.isNotEmpty() } }.toList()
            val disposition = headers.firstOrNull { it.startsWith("content-disposition", true) }.orEmpty()
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            // The first part with a non-empty filename is saved, and parsing stops there; the
            // file's bytes run up to the next delimiter.
            if (!fileName.isNullOrEmpty()) return saveBody(ctx, counter, fileName, type, delimiter)
            val value = java.io.ByteArrayOutputStream()
            readUntil(counter, delimiter, value)
            // A plain "type" field chooses the folder when the address named none.
            if (disposition.contains("name=\"type\"") && type.isBlank()) {
                type = value.toString("UTF-8").trim().lowercase()
            }
        }
    }

    private fun saveBody(ctx: Context, input: CountingInput, rawName: String, hint: String, delimiter: ByteArray?): UploadResult {
        // Any hint other than wallpaper or screensaver, blank included, saves to remote_push as a
        // plain file, which skips the isMediaFile check.
        val type = if (hint == "wallpaper" || hint == "screensaver") hint else "file"
        val name = FileUtils.sanitizeFileName(rawName) ?: "upload_${System.currentTimeMillis()}"
        if (type != "file" && !FileUtils.isMediaFile(name)) return UploadResult(null, "仅支持图片或视频文件")
        val dir = receiveDir(ctx, type)
        val saveName = if (type == "file") name else {
            // Example: holiday.png sent as a wallpaper becomes holiday_<millis>_<three
            // digits>.png, so repeat uploads of one name do not collide; a name with no dot gets
            // the jpg extension.
            val prefix = name.substringBeforeLast('.').take(20).ifBlank { type }
            "${prefix}_${System.currentTimeMillis()}_${(100..999).random()}.${name.substringAfterLast('.', "jpg")}"
        }
        val target = File(dir, saveName)
        mainHandler.post(BackgroundTask(27, target))
        input.onProgress = { percent -> mainHandler.post { listeners.forEach { it.onProgress(percent) } } }
        val complete = runCatching {
            // A raw body (delimiter null) is complete when the stream ends short of nothing; a
            // multipart file is complete only once its delimiter was found; an IO error also
            // counts as incomplete.
            BufferedOutputStream(FileOutputStream(target), 64 * 1024).use { readUntil(input, delimiter, it) }
        }.getOrDefault(false)
        if (!complete) {
            target.delete()
            return UploadResult(null, "传输中断")
        }
        return UploadResult(SavedFile(target, type), null)
    }

    private fun receiveDir(ctx: Context, type: String): File {
        // The media folders are private under filesDir; plain files go to Downloads/remote_push
        // when that folder can be created or already exists and is writable, and to a private
        // remote_push folder otherwise.
        if (type != "file") return File(ctx.filesDir, type).apply { mkdirs() }
        val public = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "remote_push")
        return if (public.mkdirs() || public.isDirectory && public.canWrite()) public
        else File(ctx.filesDir, "remote_push").apply { mkdirs() }
    }

    private fun readLine(input: CountingInput): String {
        val line = java.io.ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) break
            // LF ends the line and CR is dropped wherever it appears; at the end of input, the
            // bytes read so far are returned, possibly as an empty string.
            if (b == '\n'.code) break
            if (b != '\r'.code) line.write(b)
        }
        return line.toString("UTF-8")
    }

    /**
     * Copies bytes to out until delimiter (or the end when it is null); true when the delimiter was
     * found. The delimiter starts with its only CR, so a failed partial match is written out and the
     * current byte compared again from the start.
     */
    private fun readUntil(input: CountingInput, delimiter: ByteArray?, out: OutputStream?): Boolean {
        var matched = 0
        while (true) {
            val b = input.read()
            if (b == -1) {
                if (matched > 0) out?.write(delimiter!!, 0, matched)
                // With a delimiter, reaching the end always means failure; without one it means
                // success unless the body came up short of its Content-Length.
                return delimiter == null && !input.truncated
            }
            if (delimiter == null) {
                out?.write(b)
                continue
            }
            if (b == delimiter[matched].toInt() and 0xFF) {
                matched++
                if (matched == delimiter.size) return true
                continue
            }
            if (matched > 0) {
                out?.write(delimiter, 0, matched)
                // Example: for the delimiter CR LF - - a b, the input CR LF - x writes CR LF - and
                // then x; had the mismatching byte been CR, it would have started a new match
                // instead.
                matched = if (b == delimiter[0].toInt() and 0xFF) 1 else 0
                if (matched == 1) continue
            }
            out?.write(b)
        }
    }

    /** Reads at most length bytes (all when length is 0) and reports each new whole percent. */
    class CountingInput(private val source: InputStream, private val length: Long) {
        var count = 0L
        var ended = false
        var truncated = false
        var lastPercent = -1
        var onProgress: ((Int) -> Unit)? = null

        fun read(): Int {
            if (length > 0 && count >= length) {
                ended = true
                return -1
            }
            val b = source.read()
            if (b == -1) {
                ended = true
                // truncated marks a source that ended before the declared length; with length 0,
                // the end of the source is simply the end of the body.
                truncated = length > 0
                return -1
            }
            count++
            if (length > 0) {
                // Example: with length 1000, count 15 gives 1; repeats are skipped, and the 100
                // reached on the last byte is never reported.
                val percent = (count * 100 / length).toInt()
                if (percent != lastPercent && percent < 100) {
                    lastPercent = percent
                    onProgress?.invoke(percent)
                }
            }
            return b
        }
    }
}
