package app.cloudpush

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import app.filebrowser.FileOpener
import app.home.recommend.TaskRunnable
import app.launcher.callbacks.FocusRunnable
import app.launcher.callbacks.ShortcutReplacer
import app.ui.misc.ScreensaverDialog
import com.sydavex.launcher.ui.tools.filemanager.model.FileCategory
import java.io.File

/**
 * Runs one of two deferred actions chosen by kind, casting its untyped fields to what that branch
 * expects; a mismatched type throws ClassCastException.
 */
class DeferredAction(
    private val target: KeyEvent.Callback,
    private val owner: Any,
    private val file: Any,
    private val category: Any,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            // Kind 0: target must be a ScreensaverDialog, owner a FileActionPanel, file a File and
            // category a FileCategory; the dialog is dismissed first, then the file is opened with
            // the panel's callbacks.
            0 -> {
                (target as ScreensaverDialog).dismiss()
                val panel = owner as FileActionPanel
                FileOpener.openByCategory(
                    panel.context,
                    file as File,
                    category as FileCategory,
                    null,
                    panel.onSelect,
                    panel.onAction,
                    null,
                    panel.onFileOpen,
                    panel.onFileRemove,
                    null,
                )
            }

            else -> {
                // Any other kind: target must be a View and owner an Activity; both runnables are
                // posted, so they run on a later pass of the main thread.
                val view = target as View
                view.post(FocusRunnable(view, 0))
                (owner as Activity).window.decorView.post(
                    TaskRunnable(
                        file as ShortcutReplacer,
                        27,
                        category as String,
                    )
                )
            }
        }
    }
}
