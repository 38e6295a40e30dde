/*
 * Builds a vertical preview column: a 380×260 px image frame above name, size, modified-time and
 * optional version lines, all sized in raw pixels. bindItem fills the texts from a FileModel and
 * chooses the image by item kind. It uses a Bitmap from MediaUtils.bitmapCache when one is cached
 * and a fixed resource otherwise. For directories and for category ordinals 1 to 3, it then queues
 * a job on a single-thread executor and passes the job this panel together with the item.
 */
package com.sydavex.launcher.ui.tools.filemanager.browser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.sydavex.launcher.ui.common.LucideIconView
import app.filebrowser.MediaUtils
import app.ui.misc.DrawableCache
import app.ui.misc.setClipToOutlineCompat
import app.storage.model.FileModel
import app.home.recommend.TaskRunnable2
import app.tasks.DispatchRunnable
import app.tasks.FilePreviewTask
import app.tasks.RoundedOutlineProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FilePreviewPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        // Shows a loaded thumbnail without padding, clipped to its outline
        fun configureIconView(view: LucideIconView) {
            view.setPadding(0, 0, 0, 0)
            view.setScaleType(ImageView.ScaleType.FIT_CENTER)
            // Outline providers and clip-to-outline exist only from API 21, so older devices show
            // the thumbnail unclipped.
            if (Build.VERSION.SDK_INT >= 21) {
                view.setOutlineProvider(RoundedOutlineProvider())
                setClipToOutlineCompat(view, true)
            }
        }
    }

    val mainHandler: Handler
    /**
     * There is one worker thread, so the jobs queued by bindItem run one at a time, in the order
     * they were queued.
     */
    val backgroundExecutor: ExecutorService
    /**
     * Each bindItem call sets this to the item it was given. It is null until the first call.
     */
    var currentItem: FileModel? = null
    /**
     * It uses the device's default locale and is called only from bindItem, on the caller's
     * thread.
     */
    val dateFormat: SimpleDateFormat
    val iconView: LucideIconView
    val nameView: TextView
    val sizeView: TextView
    val modifiedView: TextView
    val versionView: TextView
    /** A video's length, filled in by the background preview task. */
    val durationView: TextView

    init {
        mainHandler = Handler(Looper.getMainLooper())
        backgroundExecutor = Executors.newSingleThreadExecutor()

        dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())

        val iv = LucideIconView(context)
        iv.scaleType = ImageView.ScaleType.FIT_CENTER
        iconView = iv

        val nv = TextView(context)
        nv.setTextColor(Color.WHITE)
        // Text sizes here are raw pixels, not sp, so they do not follow the user's font scale.
        nv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34f)
        nv.typeface = Typeface.DEFAULT_BOLD
        nv.maxLines = 2
        nv.ellipsize = TextUtils.TruncateAt.END
        nv.gravity = Gravity.CENTER
        nv.setLineSpacing(4f, 1.15f)
        nameView = nv

        val szv = TextView(context)
        szv.setTextColor(Color.rgb(180, 215, 255))
        szv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
        szv.typeface = Typeface.DEFAULT_BOLD
        sizeView = szv

        val mv = TextView(context)
        mv.setTextColor(Color.rgb(170, 185, 210))
        mv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
        modifiedView = mv

        val vv = TextView(context)
        vv.setTextColor(Color.rgb(88, 166, 255))
        vv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
        vv.typeface = Typeface.DEFAULT_BOLD
        // This line starts hidden. bindItem shows it only when a non-empty version name is cached.
        vv.visibility = View.GONE
        versionView = vv

        val dv = TextView(context)
        dv.setTextColor(Color.rgb(88, 166, 255))
        dv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
        dv.visibility = View.GONE
        durationView = dv

        orientation = VERTICAL
        setGravity(Gravity.CENTER_HORIZONTAL)
        clipChildren = false
        clipToPadding = false
        setPadding(30, 20, 30, 20)

        removeAllViews()
        val imageContainer = FrameLayout(context)
        imageContainer.clipChildren = false
        imageContainer.clipToPadding = false
        imageContainer.background = null
        imageContainer.removeAllViews()
        // -1 is MATCH_PARENT, so the icon fills the frame and the frame's fixed 380×260 size
        // bounds the image.
        imageContainer.addView(iconView, FrameLayout.LayoutParams(-1, -1))

        val flImageSize = 380
        val flImageHeight = 260
        addView(imageContainer, LinearLayout.LayoutParams(flImageSize, flImageHeight))

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The name spans the full width, so its
        // centre gravity centres both of its possible lines.
        val nameLp = LinearLayout.LayoutParams(-1, -2)
        nameLp.topMargin = 28
        nameLp.leftMargin = 16
        nameLp.rightMargin = 16
        addView(nameView, nameLp)

        val sizeLp = LinearLayout.LayoutParams(-2, -2)
        sizeLp.topMargin = 16
        addView(sizeView, sizeLp)

        val modLp = LinearLayout.LayoutParams(-2, -2)
        modLp.topMargin = 12
        addView(modifiedView, modLp)

        val versionLp = LinearLayout.LayoutParams(-2, -2)
        versionLp.topMargin = 12
        addView(versionView, versionLp)
        addView(durationView, LinearLayout.LayoutParams(-2, -2).apply { topMargin = 12 })
    }

    /**
     * It touches views directly, so it must run on the main thread. The panel is reused between
     * items, so every branch resets the padding, scale type, clipping and version visibility left
     * behind by the previous item.
     */
    fun bindItem(item: FileModel) {
        this.currentItem = item
        durationView.visibility = View.GONE
        nameView.setText(item.name)
        modifiedView.setText("修改时间: " + this.dateFormat.format(Date(item.lastModified)))
        // The parent-up entry is tested before isDirectory. It therefore gets its own label and no
        // background job, even if it is also flagged as a directory.
        if (item.isParentUp) {
            sizeView.setText("返回上一层级目录")

            setClipToOutlineCompat(iconView, false)

            iconView.setPadding(16, 10, 16, 10)
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            iconView.setImageResource(2131230951)

            versionView.setVisibility(View.GONE)
        } else if (item.isDirectory) {
            sizeView.setText("文件夹")

            setClipToOutlineCompat(iconView, false)

            iconView.setPadding(16, 10, 16, 10)
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            iconView.setImageResource(2131230930)

            versionView.setVisibility(View.GONE)
            // The placeholder icon is set before the job is queued, so it stays on screen while
            // the job waits behind earlier ones.
            backgroundExecutor.execute(FilePreviewTask(this, item))
        } else {
            sizeView.setText("文件大小: " + MediaUtils.formatFileSize(item.size))

            versionView.setVisibility(View.GONE)
            val file = item.file
            val path = file.absolutePath
            // This branches on the category's ordinal position, so reordering that enum's
            // constants changes which branch a file takes. Unmatched categories just show
            // item.iconRes and queue no job.
            when (item.category.ordinal) {
                1 -> {
                    setClipToOutlineCompat(iconView, false)

                    run {
                        // Padding is zero here, but clipping stays off, unlike the clipped
                        // thumbnail look that configureIconView sets.
                        val images = 0
                        iconView.setPadding(images, images, images, images)
                        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                        val icon = MediaUtils.bitmapCache.get(path) as Bitmap?
                        val meta = MediaUtils.apkMetaCache.get(path)
                        if (icon != null) {
                            iconView.setImageBitmap(icon)
                        } else {
                            iconView.setImageDrawable(DrawableCache.loadDrawable(getContext(), 2131230927))
                        }
                        // The version line appears only when cached metadata exists and its
                        // versionName is non-empty. Otherwise it stays hidden from the reset
                        // above.
                        if (meta != null) {
                            val version = meta.versionName
                            if (version.length > 0) {
                                versionView.setText("版本: " + version)

                                versionView.setVisibility(View.VISIBLE)
                            }
                        }
                        // The job is queued whether or not a cached icon was found.
                        backgroundExecutor.execute(DispatchRunnable(this, item, path, 0))
                    }
                }
                2 -> {
                    // A cache hit gets configureIconView's padding-free, clipped look. A miss
                    // falls back to a padded static icon with clipping switched off.
                    val icon = MediaUtils.bitmapCache.get(path) as Bitmap?
                    if (icon != null) {
                        configureIconView(iconView)
                        iconView.setImageBitmap(icon)
                    } else {
                        setClipToOutlineCompat(iconView, false)
                        iconView.setPadding(16, 10, 16, 10)
                        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                        iconView.setImageResource(2131230935)
                    }
                    // Here FilePreviewTask gets the item first and the panel second, the reverse
                    // of the directory branch's call.
                    backgroundExecutor.execute(FilePreviewTask(item, this))
                }
                3 -> {
                    val icon = MediaUtils.bitmapCache.get(path) as Bitmap?
                    if (icon != null) {
                        configureIconView(iconView)
                        iconView.setImageBitmap(icon)
                    } else {
                        setClipToOutlineCompat(iconView, false)
                        iconView.setPadding(16, 10, 16, 10)
                        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                        iconView.setImageResource(2131230932)
                    }
                    // This follows the same cache-or-placeholder pattern as the branch above, then
                    // queues a TaskRunnable2 built with this panel, 9 and the item.
                    backgroundExecutor.execute(TaskRunnable2(this, 9, item))
                }
                else -> {
                    setClipToOutlineCompat(iconView, false)

                    iconView.setPadding(16, 10, 16, 10)
                    iconView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                    // There is no cache lookup and no background job here. The model's own iconRes
                    // is shown as it is.
                    iconView.setImageResource(item.iconRes)
                }
            }
        }
    }
}
