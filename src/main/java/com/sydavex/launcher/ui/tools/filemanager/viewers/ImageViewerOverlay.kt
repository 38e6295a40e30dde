/*
 * Shows images from a list full screen, one at a time, with a translucent bar at the bottom naming
 * the file and its position in the list. show keeps the list and displays its first entry.
 * showImage updates the bar, restarts a 2.5 s timer for hideInfoTask and hands an ImageLoadTask
 * for the item to the supplied executor. Key events go to a KeyDispatcher set as the key listener;
 * close clears the list and bitmap and reports the path of the last file shown.
 */
package com.sydavex.launcher.ui.tools.filemanager.viewers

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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.background.BackgroundTask
import app.storage.model.FileModel
import app.platform.MediaCodecFilter
import app.home.recommend.ImageLoadTask
import app.home.recommend.KeyDispatcher
import app.tasks.TaskRunnable

import java.util.concurrent.ExecutorService

class ImageViewerOverlay(
    context: Context,
    private val executor: ExecutorService,
    private val onDismiss: (String?) -> Unit
) : FrameLayout(context) {
    private val handler = Handler(Looper.getMainLooper())
    val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    val infoBar = MediaCodecFilter.createLinearLayout(context, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL).apply {
        setBackgroundColor(Color.argb(85, 0, 0, 0))
        setPadding(48, 0, 48, 0)
    }
    private val nameText = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
        typeface = Typeface.DEFAULT_BOLD
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.MIDDLE
        includeFontPadding = false
        maxWidth = 1400
    }
    private val countText = TextView(context).apply {
        setTextColor(Color.rgb(185, 215, 255))
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
    }
    /**
     * Empty until show and again after close; currentIndex points into this list only while it is
     * non-empty.
     */
    var items: List<FileModel> = emptyList()
    var currentIndex = INITIAL_INDEX
    /**
     * Posted 2.5 s after each showImage and removed on close.
     */
    private val hideInfoTask = BackgroundTask(9, this)

    init {
        visibility = View.GONE
        setBackgroundColor(Color.BLACK)
        isFocusable = true
        isFocusableInTouchMode = true
        clipChildren = false
        clipToPadding = false

        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        infoBar.addView(nameText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            rightMargin = 20
        })
        infoBar.addView(countText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // A 68 px strip pinned to the bottom edge, drawn over the image because both share this
        // FrameLayout.
        addView(infoBar, LayoutParams(LayoutParams.MATCH_PARENT, 68).apply {
            gravity = Gravity.BOTTOM
        })

        setOnKeyListener(KeyDispatcher(3, this))

    }

    fun show(list: List<FileModel>) {
        // An empty list leaves the overlay hidden and its previous state untouched.
        if (list.isEmpty()) return
        items = list
        showImage(0.coerceIn(0, list.size - 1))
        visibility = View.VISIBLE
        post(TaskRunnable(2, this))
    }

    fun close() {
        // Read before items is cleared; getOrNull yields null instead of throwing when the index
        // has no item.
        val closedPath = items.getOrNull(currentIndex)?.file?.absolutePath
        handler.removeCallbacks(hideInfoTask)
        visibility = View.GONE
        // Drops the displayed bitmap so the view no longer holds it after closing.
        imageView.setImageBitmap(null)
        items = emptyList()
        onDismiss(closedPath)
    }

    fun showImage(index: Int) {
        // An index outside the list is ignored, and the current image stays.
        if (index !in items.indices) return
        currentIndex = index
        val item = items[index]
        nameText.text = item.name
        // The counter is one-based: index 2 in a list of 10 reads 3 / 10.
        countText.text = "${index + 1} / ${items.size} 张"
        infoBar.animate().cancel()
        infoBar.alpha = 1f
        handler.removeCallbacks(hideInfoTask)
        handler.postDelayed(hideInfoTask, 2500L)

        val loadTask = ImageLoadTask(item, 12, this)
        // Loading is handed to the executor passed in, so this method returns without waiting for
        // the image.
        executor.execute(loadTask)
    }

    private companion object {
        private const val INITIAL_INDEX = 0
    }
}
