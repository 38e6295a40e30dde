/*
 * Shows a text file full-screen in a scrolling view, with its name and formatted size in a header
 * row. openFile turns away HTML files. Before Lollipop it hands the file to an external app.
 * Otherwise it fills in the header, scrolls back to the top and passes the file to a
 * TaskRunnable on bgExecutor. dismiss hides the overlay, empties the text and reports the last
 * file's path through onCloseCallback.
 */
package com.sydavex.launcher.ui.tools.filemanager.viewers

import app.filebrowser.FileOpener
import app.filebrowser.MediaUtils
import app.home.recommend.DispatchKeyListener
import app.home.recommend.TaskRunnable
import app.platform.MediaCodecFilter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.io.File
import java.util.concurrent.ExecutorService

class TextViewerOverlay(
    context: Context,
    val bgExecutor: ExecutorService,
    val onCloseCallback: (String?) -> Unit
) : FrameLayout(context) {

    val mainHandler = Handler(Looper.getMainLooper())
    val titleView: TextView
    val infoView: TextView
    val scrollView: ScrollView
    val contentView: TextView
    /**
     * Set by openFile and cleared by dismiss; its path is what dismiss passes to the callback.
     */
    var currentFile: File? = null

    init {
        titleView = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 36f)
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.MIDDLE
        }
        infoView = TextView(context).apply {
            setTextColor(Color.rgb(88, 166, 255))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
        }
        // The ScrollView can take focus itself so it can receive key input. Its horizontal padding
        // gives the text its side inset, since the layout params below set only top and bottom
        // margins.
        scrollView = ScrollView(context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            overScrollMode = View.OVER_SCROLL_NEVER
            setPadding(60, 16, 60, 40)
        }
        contentView = TextView(context).apply {
            setTextColor(Color.rgb(226, 232, 240))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
            setLineSpacing(10f, 1f)
        }
        val hintView = TextView(context).apply {
            text = "按上下键滚动阅读，按返回键退出"
            setTextColor(Color.rgb(120, 145, 175))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f)
            gravity = Gravity.CENTER
        }

        visibility = View.GONE
        setBackgroundColor(Color.argb(248, 15, 23, 42))
        isFocusable = true
        isFocusableInTouchMode = true
        clipChildren = false
        clipToPadding = false

        // The content has WRAP_CONTENT height, so it grows past the viewport and the ScrollView
        // can scroll it.
        scrollView.addView(contentView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            topMargin = 90
            bottomMargin = 70
        })

        addView(MediaCodecFilter.createLinearLayout(context, LinearLayout.HORIZONTAL, 16).apply {
            setPadding(60, 40, 60, 20)
            addView(titleView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(infoView, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP
        })

        addView(hintView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = 24
        })

        setOnKeyListener(DispatchKeyListener(4, this))
    }

    fun dismiss() {
        // The path is captured before currentFile is nulled, so the callback gets the file that
        // was shown, or null if none was.
        val path = currentFile?.absolutePath
        visibility = View.GONE
        // Emptying the text drops the previous file's content while the overlay is hidden.
        contentView.text = ""
        currentFile = null
        onCloseCallback.invoke(path)
    }

    fun openFile(file: File) {
        // The name is lowercased before the check, so "Index.HTM" is also rejected. This check
        // runs before the version check, so HTML files are turned away on every API level.
        if (file.name.lowercase().endsWith(".html") || file.name.lowercase().endsWith(".htm")) {
            Toast.makeText(context, "HTML 网页文件请使用外部浏览器打开", Toast.LENGTH_SHORT).show()
            return
        }
        // Without the built-in viewer the file is handed to an external app.
        if (!FileOpener.isLollipopOrLater()) {
            FileOpener.tryOpenDocument(context, file, "text/plain", null)
            return
        }
        // currentFile is set before the background read starts, so dismiss called during loading
        // still reports this file.
        currentFile = file
        titleView.text = file.name
        infoView.text = MediaUtils.formatFileSize(file.length())
        // Scrolling to the top stops a newly opened file from starting at the previous file's
        // scroll offset.
        scrollView.scrollTo(0, 0)
        // openFile itself changes neither visibility nor contentView; it only hands this overlay
        // and the file to the task on bgExecutor.
        bgExecutor.execute(TaskRunnable(this, 16, file))
    }
}
