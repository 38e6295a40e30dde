/*
 * Runs one of many small tasks, chosen by kind when run() is called, with first and second cast to
 * whatever types that branch expects. A kind paired with arguments of the wrong types fails with a
 * ClassCastException only when the task runs, not when it is built. Most branches apply a result
 * to a view, pass a bitmap to callbacks, or post more work to a main-thread handler. Kind 3
 * handles one LAN push-server connection from start to finish: it parses the HTTP request, routes
 * it, saves uploads and closes the socket. Any kind outside 0 to 21 falls through to launching a
 * PendingJob.
 */
package app.dispatch

import app.tasks.UiUpdateRunnable as QuintTask
import app.tasks.DispatchRunnable as TripleTask
import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.DiffUtil
import app.jank.PushServer as CastServer
import com.google.android.exoplayer2.source.k_2
import com.google.android.exoplayer2.ui.spherical.SphericalGLSurfaceView
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.common.AppDownloadProgressOverlay
import com.sydavex.launcher.ui.screensaver.ScreensaverView
import com.sydavex.launcher.ui.settings.AboutUsScreen
import com.sydavex.launcher.ui.settings.BootStartupPanel
import com.sydavex.launcher.ui.settings.DeviceInfoPanel
import com.sydavex.launcher.ui.settings.ScreensaverPanel
import com.sydavex.launcher.ui.settings.SettingsRow
import com.sydavex.launcher.ui.settings.WifiPasswordOverlay
import com.sydavex.launcher.ui.settings.WifiSettingsPanel
import app.device.DeviceSerial
import app.install.AppDownloadCoordinator as AppDownloads
import app.perf.FrameTask as StatusTask
import app.perf.FrameTask as ErrorTask
import extractor.SeekInfo
import app.device.identity.DeviceIdentity
import jobs.PendingJob
import app.wifi.connection.NetworkAddresses
import okhttp3.Request
import player.VideoPlayer
import app.settings.HtmlDocumentDialog as RemoteFetcher
import app.wallpaper.WallpaperImageLoader
import app.wallpaper.FileOpener2 as IndexedTask
import app.iconloader.DispatchRunnable as PairTask
import app.ui.misc.WallpaperLoader
import app.wallpaper.BlurCache

/**
 * 通用 Runnable：按 [kind] 分派到不同的小任务，[first] 与 [second] 为各任务捕获的参数。
 * Kind 3 serves one connection of the LAN push server (PushServer).
 */
class DispatchRunnable(
    val first: Any?,
    val kind: Int,
    val second: Any?
) : Runnable {

  override fun run() {
    when (kind) {
      0 -> run {
        val invoker = first as AppItemHost
        // onItemAction is nullable, so an item with no handler set does nothing when this runs.
        val onAction = invoker.onItemAction
        val request = second as AppItem
        onAction?.invoke(request.packageName)
      }
      1 -> run {
        val bmp = second as android.graphics.Bitmap
        val views = first as List<(android.graphics.Bitmap) -> Unit>
        for (v in views) {
          // Each callback is wrapped on its own, so one that throws does not stop the others from
          // receiving the bitmap.
          runCatching { v.invoke(bmp) }
        }
      }
      2 -> run {
        val owner = first as k_2
        val oldFrontPeriodWrapper = owner.q
        val enqueue = second as SeekInfo
        // When owner.q is already set, the given SeekInfo is replaced by an Unseekable; duration
        // and isSeekable are still read from the given one below.
        owner.x = if (oldFrontPeriodWrapper == null) {
          enqueue
        } else {
          SeekInfo.Unseekable(-9223372036854775807L)
        }
        owner.y = enqueue.duration
        // z holds only when E is -1 and the duration equals the same constant that is given to
        // Unseekable above.
        owner.z = owner.E == -1L && enqueue.duration == -9223372036854775807L
        owner.A = if (owner.z) 7 else 1
        owner.g.v(owner.y, enqueue.isSeekable, owner.z)
        if (!owner.u) {
          owner.z()
        }
      }
      3 -> run {
        val ctx = (first as android.content.Context).applicationContext
        val conn = second as java.net.Socket
        val ts = CastServer.mainHandler
        try {
          // The 15-second read timeout makes a stalled client throw, and the catch below reports
          // that.
          conn.soTimeout = 15_000
          val input = conn.getInputStream()
          val output = conn.getOutputStream()

          // 逐字节读取请求头，遇到 \r\n\r\n 为止
          val buffer = java.io.ByteArrayOutputStream()
          var b: Int
          var s1 = 0
          var s2 = 0
          var s3 = 0
          // s1, s2 and s3 keep the last three bytes read, so the loop stops right after the fourth
          // byte of CR LF CR LF. For example, with 13, 10, 13 held, a final 10 ends the loop, and
          // the body stays unread in input for receiveUpload.
          while (input.read().also { b = it } != -1) {
            buffer.write(b)
            if (s1 == 13 && s2 == 10 && s3 == 13 && b == 10) break
            s1 = s2; s2 = s3; s3 = b
          }

          val headLines = buffer.toString("UTF-8").split("\r\n")
          // An empty or blank request line ends the task; the finally block still runs and closes
          // the socket again inside runCatching.
          if (headLines.isEmpty() || headLines[0].isBlank()) {
            conn.close()
            return
          }

          val reqLine = headLines[0].split(" ")
          val method = reqLine.getOrElse(0) { "GET" }
          val pathRaw = reqLine.getOrElse(1) { "/" }
          var contentLength = 0L
          var contentType = ""
          for (h in headLines) {
            val lower = h.lowercase()
            if (lower.startsWith("content-length:")) {
              // Skips the 15 characters of "content-length:"; a value that is missing or not a
              // number gives 0.
              contentLength = h.substring(15).trim().toLongOrNull() ?: 0L
            } else if (lower.startsWith("content-type:")) {
              // Skips the 13 characters of "content-type:".
              contentType = h.substring(13).trim()
            }
          }
          val pathKey = pathRaw.substringBefore("?")

          // Branches are checked in order: OPTIONS first, then the fixed paths for any method, so
          // a POST to /ping still gets PONG, then GET, then POST, and any other method gets 405.
          when {
            method == "OPTIONS" -> {
              val hdrs = "HTTP/1.1 200 OK\r\n" +
                  "Content-Type: text/plain\r\n" +
                  "Access-Control-Allow-Origin: *\r\n" +
                  "Access-Control-Allow-Methods: GET, POST, OPTIONS, PUT\r\n" +
                  "Access-Control-Allow-Headers: *\r\n" +
                  "Content-Length: 0\r\n" +
                  "Connection: close\r\n\r\n"
              output.write(hdrs.toByteArray(Charsets.UTF_8))
              output.flush()
            }
            pathKey == "/cast/info" || pathKey == "/info" -> {
              CastServer.writeJson(
                output,
                200,
                "{\"success\":true,\"deviceName\":\"Sample TV\"}"
              )
              output.flush()
            }
            pathKey == "/cast/ping" || pathKey == "/ping" -> {
              CastServer.writeJson(
                output,
                200,
                "{\"success\":true,\"status\":\"PONG\"}"
              )
              output.flush()
            }
            pathKey == "/cast/auth" || pathKey == "/auth" -> {
              CastServer.writeJson(
                output,
                200,
                "{\"success\":true,\"status\":\"AUTHORIZED\"}"
              )
              output.flush()
            }
            pathKey == "/log" || pathKey == "/jank" -> {
              CastServer.writeLogPage(output)
              output.flush()
            }
            pathKey == "/log/download" || pathKey == "/log.txt" -> {
              CastServer.writeLogFile(output)
              output.flush()
            }
            method == "GET" -> {
              // 路径判断的结果未被使用
              if (!pathRaw.contains("type=wallpaper") &&
                !pathRaw.contains("/wallpaper") &&
                !pathRaw.contains("type=screensaver")
              ) {
                pathRaw.contains("/screensaver")
              }
              CastServer.handleGet(ctx, output)
              output.flush()
            }
            method == "POST" -> {
              val hint: String = when {
                // A wallpaper or screensaver hint in the path wins over the headers; between
                // headers, the last matching X-Target-Type or X-Type line decides.
                pathRaw.contains("type=wallpaper") || pathRaw.contains("/wallpaper") ->
                  "wallpaper"
                pathRaw.contains("type=screensaver") || pathRaw.contains("/screensaver") ->
                  "screensaver"
                else -> {
                  var s = ""
                  for (h in headLines) {
                    val lower = h.lowercase()
                    if (
                      lower.startsWith("x-target-type:") ||
                      lower.startsWith("x-type:")
                    ) {
                      val v = h.substringAfter(":").trim().lowercase()
                      // Values are lowercased before matching, so "X-Type: Screensaver" gives
                      // "screensaver"; a value that contains both words counts as wallpaper.
                      if (v.contains("wallpaper")) s = "wallpaper"
                      else if (v.contains("screensaver")) s = "screensaver"
                    }
                  }
                  s
                }
              }

              val saved = CastServer.receiveUpload(
                ctx,
                input,
                contentLength,
                contentType,
                hint
              )

              val file = saved.savedFile
              if (file != null) {
                val f = file.file
                val type = file.type
                // Files with these names are not passed on to the main-thread tasks, yet the
                // client still gets the same 200 success reply.
                val accept = !f.name.contains("sample-cast-auth") && f.name != "probe"
                if (accept) {
                  if (type == "wallpaper") {
                    // For wallpapers, preloadImage is called at 480 by 270 before the two
                    // main-thread tasks are posted.
                    WallpaperImageLoader.preloadImage(
                      ctx,
                      f.absolutePath,
                      480,
                      270
                    )
                  }
                  ts.post(PairTask(type, 11, f))
                  ts.post(TripleTask(type, ctx, f, 9))
                }
                CastServer.writeJson(
                  output,
                  200,
                  "{\"success\":true,\"status\":1,\"code\":0," +
                      "\"name\":${org.json.JSONObject.quote(f.name)}}"
                )
              } else {
                ts.post(StatusTask(1))
                // A null error from receiveUpload gives the fallback text "保存失败".
                val errDesc = saved.error ?: "保存失败"
                CastServer.writeJson(
                  output,
                  400,
                  "{\"success\":false,\"status\":0,\"code\":-1,\"message\":\"$errDesc\"}"
                )
              }
              output.flush()
            }
            else -> {
              CastServer.writeJson(output, 405, "{\"error\":\"Method not allowed\"}")
              output.flush()
            }
          }
        } catch (t: Throwable) {
          // Every failure in this handler, including socket timeouts and ClassCastExceptions, is
          // posted to the main handler rather than thrown from run().
          ts.post(ErrorTask(t))
        } finally {
          runCatching { conn.close() }
        }
      }
      4 -> run {
        val pending = first as kotlin.jvm.internal.Ref.ObjectRef<*>
        // The list is read from the ObjectRef only at run time, so a list assigned to the ref
        // after this task was built is the one used.
        val views = @Suppress("unchecked_cast") (pending.element as List<(android.graphics.Bitmap) -> Unit>)
        val bmp = second as android.graphics.Bitmap
        for (v in views) {
          runCatching { v.invoke(bmp) }
        }
      }
      5 -> run {
        val content = first as (android.graphics.Bitmap) -> Unit
        val bitmap = second as android.graphics.Bitmap
        // Unlike kinds 1 and 4, an exception thrown by the callback here is not caught.
        content.invoke(bitmap)
      }
      6 -> run {
        val list = first as (List<*>) -> Unit
        val items = second as List<*>
        list.invoke(items)
      }
      7 -> run {
        (first as (android.graphics.Bitmap) -> Unit).invoke(second as android.graphics.Bitmap)
      }
      8 -> run {
        val diff = first as DiffUtil.DiffResult
        val target = second as AllAppsScreen
        // Applies a precomputed DiffResult to the screen's adapter.
        diff.dispatchUpdatesTo(target.adapter)
      }
      9 -> run {
        val overlay = first as AppDownloadProgressOverlay
        overlay.update(second as AppDownloads.DownloadState)
      }
      10 -> run {
        val ctx = first as Context
        val callback = @Suppress("unchecked_cast") (second as (Bitmap?) -> Unit)
        val fallback = WallpaperLoader.decodeDefaultWallpaper(ctx)
        // With no default wallpaper decoded, the callback is handed to runOnMainThread and no blur
        // is requested; otherwise the blur is cached under the key "builtin:bg_home".
        if (fallback == null) {
          WallpaperLoader.runOnMainThread(callback)
        } else {
          BlurCache.requestBlur("builtin:bg_home", fallback, onResult = callback)
        }
      }
      11 -> run {
        val view = first as ScreensaverView
        val filterKey = second as String
        // The fallback is shown only while the view still shows this URL and still has no
        // drawable, so a task for an older URL does nothing.
        if (view.currentUrl == filterKey && view.imageView.drawable == null) {
          view.showFallback()
        }
      }
      12 -> run {
        val owner = first as SphericalGLSurfaceView
        val oldSurfaceTexture = owner.g
        val surfaceHolder = owner.h
        val newSurfaceTexture = second as SurfaceTexture
        // The new texture and surface are stored and given to the player before the old ones are
        // released, so the player never holds a released surface.
        owner.g = newSurfaceTexture
        val newSurface = Surface(newSurfaceTexture)
        owner.h = newSurface
        owner.i?.let { player ->
          val n = player as VideoPlayer
          n.checkThread()
          n.clearSurfaceCallbacks()
          n.checkThread()
          n.sendRendererMessage(2, 8, null)
          n.applySurface(newSurface, false)
          n.notifySurfaceSize(-1, -1)
        }
        oldSurfaceTexture?.release()
        surfaceHolder?.release()
      }
      13 -> run {
        val panel = first as AboutUsScreen
        val text = second as String
        panel.serialView?.text = text
      }
      14 -> run {
        val owner = first as RemoteFetcher
        val url = second as String
        val result = runCatching {
          val req = Request.Builder().url(url).get().build()
          // execute() is OkHttp's blocking call, so this kind must run off the main thread; its
          // result reaches the owner through mainHandler.
          owner.httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("http ${resp.code}")
            val body = resp.body?.string().orEmpty()
            // A body shorter than 32 characters after trimming counts as a failure, just like a
            // non-2xx status or an exception from parseBody.
            if (body.trim().length < 32) error("empty body")
            RemoteFetcher.parseBody(body.trim())
          }
        }
        // A Result is either success or failure, so exactly one of the two follow-up tasks is
        // posted.
        if (result.isSuccess) {
          owner.mainHandler.post(PairTask(owner, 21, result.getOrNull()))
        }
        if (result.isFailure) {
          owner.mainHandler.post(IndexedTask(24, owner))
        }
      }
      15 -> run {
        val row = first as SettingsRow
        val panel = second as BootStartupPanel
        row.requestFocus()
        // Scrolls so that the focused row's top edge is at the top of the scroll view.
        panel.scrollView.smoothScrollTo(0, row.top)
      }
      16 -> run {
        val owner = first as DeviceInfoPanel
        val text = second as String
        // A result that arrives after the panel has left the window is dropped.
        if (owner.isAttachedToWindow || owner.windowToken != null) {
          owner.wanIpRow.setValue(text)
        }
      }
      17 -> run {
        val owner = first as DeviceInfoPanel
        val identity = second as DeviceIdentity
        // Blank values, and a null serial number, are shown as "—".
        owner.deviceIdRow.setValue(identity.deviceId.takeIf { it.isNotBlank() } ?: "—", true)
        owner.deviceNumberRow.setValue(identity.deviceSn?.takeIf { it.isNotBlank() } ?: "—", true)
      }
      18 -> run {
        val ctx = first as Context
        val owner = second as DeviceInfoPanel
        // The values go to the panel's wireless MAC, wired MAC, LAN IP and serial rows, in that
        // order.
        val wifiMac = NetworkAddresses.getWifiMacAddress(ctx)
        val wiredMac = NetworkAddresses.getMacAddress()
        val lanIp = NetworkAddresses.getIpAddress(ctx)
        val serial = DeviceSerial.readSerial().ifBlank { "—" }
        owner.mainHandler.post(QuintTask(owner, wifiMac, wiredMac, lanIp, serial, 2))
      }
      19 -> run {
        val target = first as View
        val panel = second as ScreensaverPanel
        val top = target.top
        val bottom = top + target.height
        // Scrolls so the target's bottom sits 24 px above the bottom edge of the scroll view. For
        // example, top 500, height 100 and scroll view height 400 give 500 + 100 - 400 + 24 = 224;
        // a negative result is raised to 0.
        val visible = bottom - panel.scrollView.height + 24
        panel.scrollView.scrollTo(0, visible.coerceAtLeast(0))
        target.requestFocus()
      }
      20 -> run {
        val imm = first as InputMethodManager
        val overlay = second as WifiPasswordOverlay
        // Flags 0 asks the keyboard to show with no extra flags.
        imm.showSoftInput(overlay.passwordInput, 0)
      }
      21 -> run {
        val owner = first as WifiSettingsPanel
        val task = second as String
        owner.onMessage.invoke(task)
      }
      else -> run {
        // Every kind not listed above lands here, so a wrong kind fails here with a
        // ClassCastException.
        val callback = first as PendingJob.Companion
        val device = second as PendingJob
        callback.launch(device)
      }
    }
  }

  /**
   * Builds a kind-6 task that passes list to onResult.
   */
  constructor(onResult: (List<*>) -> Unit, list: List<*>) : this(onResult, 6, list)

  /**
   * Builds a kind-10 task that decodes and blurs the default wallpaper for callback.
   */
  constructor(context: Context, callback: (android.graphics.Bitmap?) -> Unit) : this(context, 10, callback)
}
