/*
 * Shows a PDF full-screen, one page at a time, over the launcher's file manager. openPdf opens the
 * file read-only and builds a PdfRenderer from it. It asks for page 0 and then shows the overlay.
 * renderPage checks an index against pageCount and passes the renderer and index to a
 * BackgroundTask on bgExecutor. closeRenderer releases the renderer and its descriptor together
 * and resets the page state. dismiss hides the overlay, clears the image and reports the last
 * opened path through onCloseCallback.
 */
package com.sydavex.launcher.ui.tools.filemanager.viewers

import app.filebrowser.FileOpener
import app.home.recommend.DispatchKeyListener
import app.platform.MediaCodecFilter
import app.ui.tasks.BackgroundTask
import app.tasks.TaskRunnable

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.io.File
import java.util.concurrent.ExecutorService

class PdfRendererOverlay(
    context: Context,
    val bgExecutor: ExecutorService,
    val onCloseCallback: (String?) -> Unit
) : FrameLayout(context) {

    companion object {
        private const val DEFAULT_PAGE_INDEX = 0
    }

    val mainHandler = Handler(Looper.getMainLooper())
    val imageView: ImageView
    val titleView: TextView
    val pageView: TextView
    /**
     * renderer and fileDescriptor are set together in openPdf and cleared together in
     * closeRenderer; renderPage does nothing while renderer is null.
     */
    var renderer: PdfRenderer? = null
    var fileDescriptor: ParcelFileDescriptor? = null
    var currentPath: String? = null
    var pageCount: Int = 0
    var currentPage: Int = 0

    init {
        imageView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        titleView = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 36f)
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.MIDDLE
        }
        pageView = TextView(context).apply {
            setTextColor(Color.rgb(88, 166, 255))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
            typeface = Typeface.DEFAULT_BOLD
        }
        val hintView = TextView(context).apply {
            text = "按上下/左右键翻页，按返回键退出"
            setTextColor(Color.rgb(120, 145, 175))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f)
            gravity = Gravity.CENTER
        }

        // Starts hidden; openPdf makes it visible once the document has opened.
        visibility = View.GONE
        setBackgroundColor(Color.argb(248, 15, 23, 42))
        isFocusable = true
        isFocusableInTouchMode = true
        clipChildren = false
        clipToPadding = false

        // The top and bottom margins keep the page image clear of the header row and the hint
        // line.
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            topMargin = 90
            bottomMargin = 70
            leftMargin = 60
            rightMargin = 60
        })

        addView(MediaCodecFilter.createLinearLayout(context, LinearLayout.HORIZONTAL, 16).apply {
            setPadding(60, 40, 60, 20)
            addView(titleView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(pageView, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP
        })

        addView(hintView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = 24
        })

        setOnKeyListener(DispatchKeyListener(3, this))
    }

    fun openPdf(file: File) {
        // Without the built-in renderer the file is handed to an external app.
        if (!FileOpener.isLollipopOrLater()) {
            FileOpener.tryOpenDocument(context, file, "application/pdf", null)
            return
        }

        try {
            // Closing first releases any previous document before its fields are overwritten, so
            // opening a second PDF does not keep the first one open.
            closeRenderer()
            currentPath = file.absolutePath
            val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            val pdfRenderer = PdfRenderer(descriptor)
            fileDescriptor = descriptor
            renderer = pdfRenderer
            // pageCount is cached here because renderPage checks every requested index against it.
            pageCount = pdfRenderer.pageCount
            titleView.text = file.name
            // For a document with zero pages, renderPage rejects index 0 and schedules nothing,
            // but the overlay is still shown.
            renderPage(DEFAULT_PAGE_INDEX)
            visibility = View.VISIBLE
            post(TaskRunnable(3, this))
        } catch (e: Exception) {
            // Any failure while opening resets the renderer state and falls back to an external
            // app chosen by the user.
            closeRenderer()
            Toast.makeText(context, "无法直接预览该 PDF: " + e.message, Toast.LENGTH_SHORT).show()
            FileOpener.openWithChooser(context, file, "application/pdf", null)
        }
    }

    /**
     * With pageCount 5, indexes 0 to 4 are accepted and -1 or 5 are ignored. currentPage is
     * updated before the background task runs, so the next step is counted from the requested page
     * and not from the page last drawn.
     */
    fun renderPage(pageIndex: Int) {
        val pdfRenderer = renderer ?: return
        if (pageIndex < 0 || pageIndex >= pageCount) return
        currentPage = pageIndex
        bgExecutor.execute(BackgroundTask(this, pdfRenderer, pageIndex, 0))
    }

    fun closeRenderer() {
        // Each close is wrapped separately so a failure in one still lets the other run and the
        // fields below be reset.
        runCatching { renderer?.close() }
        runCatching { fileDescriptor?.close() }
        renderer = null
        fileDescriptor = null
        // With pageCount at 0, renderPage rejects every index until openPdf runs again.
        pageCount = 0
        currentPage = 0
    }

    fun dismiss() {
        // The path is read before it is cleared, so the callback gets the last opened file, or
        // null if nothing was opened.
        val path = currentPath
        visibility = View.GONE
        imageView.setImageBitmap(null)
        closeRenderer()
        currentPath = null
        onCloseCallback.invoke(path)
    }
}
