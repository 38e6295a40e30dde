/*
 * Builds focusable buttons and a full-screen scaled dialog layout for acting on files, and holds
 * the callbacks that other classes pass on to the file opener. Each button gets a flat background
 * and a gradient focus background, and applyFocusStyle swaps between them and scales the button
 * about its centre. queueFile collects files in pendingFiles and restarts a 600 ms timer on the
 * main handler, so a burst of files is handled in a single flushTask run.
 */
package app.cloudpush

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.background.BackgroundTask
import app.filebrowser.ClickHandler
import app.storage.model.FileModel
import app.tasks.FocusHighlightListener
import app.ui.misc.DialogStyles
import app.ui.misc.ScreensaverDialog
import app.ui.misc.ThemeColors
import app.ui.misc.setTranslationZCompat
import com.sydavex.launcher.ui.TvScreenScaler
import java.io.File

class FileActionPanel(
    val context: Context,
    val onSelect: (FileModel) -> Unit,
    val onAction: (FileModel) -> Unit,
    val onFileOpen: (File) -> Unit,
    val onFileRemove: (File) -> Unit,
    val onFileShare: (File) -> Unit
) {
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * DialogDismissListener sets this back to null only if the dismissed dialog is still this one.
     */
    var dialog: ScreensaverDialog? = null
    /**
     * Files waiting for flushTask; queueFile appends without checking for duplicates.
     */
    val pendingFiles = ArrayList<File>()
    val flushTask = BackgroundTask(
        kind = 6,
        target = this,
    )
    /**
     * Creates a focusable single-line button whose click is passed to ClickHandler; it starts in
     * the unfocused style.
     */
    fun createButton(label: String, onClick: () -> Unit): TextView {
        return TextView(context).apply {
            text = label
            gravity = Gravity.CENTER
            textAlignment = android.view.View.TEXT_ALIGNMENT_CENTER
            // Sizes are raw pixels, chosen for the 1920x1080 layout built in showInDialog.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
            typeface = Typeface.DEFAULT_BOLD
            isFocusable = true
            isFocusableInTouchMode = true
            isSingleLine = true
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
            setPadding(0, 3, 0, 0)
            setOnClickListener(ClickHandler(onClick, 1))
            val defaultBg = GradientDrawable().apply {
                cornerRadius = 18f
                setColor(Color.rgb(38, 48, 68))
                setStroke(0, 0)
            }
            val focusedBg = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(ThemeColors.colorPrimary, ThemeColors.colorAccent)
            ).apply {
                cornerRadius = 18f
            }
            // Keeps the pivot centred after layout, because applyFocusStyle can set it only once
            // the view has a size.
            addOnLayoutChangeListener(PivotCenterListener(this))
            setOnFocusChangeListener(
                FocusHighlightListener(
                    this,
                    focusedBg,
                    defaultBg,
                    1,
                )
            )
            // Applied once here so the button shows its unfocused look before any focus event
            // arrives.
            applyFocusStyle(
                view = this,
                hasFocus = false,
                defaultBg = defaultBg,
                focusedBg = focusedBg
            )
        }
    }
    fun queueFile(file: File) {
        // Missing files are dropped without notice.
        if (!file.exists()) {
            return
        }
        pendingFiles.add(file)
        // Removing the pending task before posting again debounces: files queued 200 ms apart
        // flush together, 600 ms after the last one.
        mainHandler.removeCallbacks(flushTask)
        mainHandler.postDelayed(flushTask, 600L)
    }
    /**
     * Wraps the layout, fixed at 1920x1080, in a TvScreenScaler with clipping turned off so
     * children scaled up on focus can draw past their bounds.
     */
    fun showInDialog(dialog: ScreensaverDialog, layout: FrameLayout) {
        val scaler = TvScreenScaler(context).apply {
            clipChildren = false
            clipToPadding = false
            addView(layout, ViewGroup.LayoutParams(1920, 1080))
        }
        dialog.setContentView(scaler)
        dialog.show()
        // The window size is set after show(), stretching the dialog to the full screen.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }
    companion object {
        /**
         * Focused gives the gradient background, 1.05 scale, elevation 8 and white text; unfocused
         * restores each value. Padding is set again in both branches to keep the same text offset.
         */
        fun applyFocusStyle(
            view: TextView,
            focusedBg: GradientDrawable,
            defaultBg: GradientDrawable,
            hasFocus: Boolean
        ) {
            if (hasFocus) {
                view.background = focusedBg
                view.scaleX = 1.05f
                view.scaleY = 1.05f
                view.setTranslationZCompat(8f)
                view.setTextColor(Color.WHITE)
                view.setPadding(0, 3, 0, 0)
                // The pivot is centred only once the view has a size; before layout
                // PivotCenterListener takes care of it.
                if (view.width > 0 && view.height > 0) {
                    view.pivotX = view.width / 2f
                    view.pivotY = view.height / 2f
                }
            } else {
                view.background = defaultBg
                view.scaleX = 1.0f
                view.scaleY = 1.0f
                view.setTranslationZCompat(0f)
                view.setTextColor(DialogStyles.secondaryTextColor)
                view.setPadding(0, 3, 0, 0)
                if (view.width > 0 && view.height > 0) {
                    view.pivotX = view.width / 2f
                    view.pivotY = view.height / 2f
                }
            }
        }
    }
}
