/*
 * One deferred step per kind, posted by the object it acts on: 3 restores the screensaver screen's
 * focus after layout, 4 shows its toast, 5 rebuilds it after a pushed file was saved, 6 keeps a theme's freshly fetched snapshot, 7 shows the
 * fetched theme list (or the stored catalog when the fetch failed), 9 reads a picture's size and
 * preview for the file preview panel, 14 restores the home focus
 * after the desktop was bound again, 18 takes the installed apps loaded for the launcher
 * controller, 19 writes an app icon to its disk file, 24 syncs the sub screen and reports the
 * result, 25 hands a new sub-screen snapshot to its listeners. The two-argument form syncs the
 * remote-key keymap and reports the result.
 */
package app.home.recommend

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import app.background.DispatchRunnable
import app.desktop.DesktopHomeSnapshot
import app.desktop.DesktopKeymapSync
import app.desktop.DesktopSubScreenSnapshot
import app.desktop.DesktopSubScreenSync
import app.desktop.DesktopTemplateMeta
import app.launcher.callbacks.LauncherController
import app.filebrowser.MediaUtils
import app.storage.model.FileModel
import app.ui.misc.ToastHelper
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.tools.ScreensaverScreen
import com.sydavex.launcher.ui.tools.ThemeScreen
import com.sydavex.launcher.ui.tools.filemanager.browser.FilePreviewPanel
import java.io.File
import java.io.FileOutputStream

class TaskRunnable2(private val target: Any, private val kind: Int, private val payload: Any?) : Runnable {

    constructor(keymapSync: Any, onResult: (Any?) -> Any?) : this(keymapSync, -1, onResult)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            -1 -> (payload as (Any?) -> Any?).invoke((target as DesktopKeymapSync).forceRefreshNow(true))
            3 -> ScreensaverScreen.restoreFocus(target as ScreensaverScreen.FocusTarget, payload as ScreensaverScreen)
            4 -> ToastHelper.show((target as View).context, payload as String)
            5 -> (target as ScreensaverScreen).refreshContent()
            6 -> (target as ThemeScreen).preferences.saveFullSnapshot(payload as DesktopHomeSnapshot)
            7 -> with(target as ThemeScreen) {
                isFetching = false
                val result = payload as Pair<List<DesktopTemplateMeta>, Set<String>>?
                if (result != null) {
                    catalog = result.first
                    updateThemes(result.first, result.second)
                } else {
                    updateThemes(catalog, preferences.getAvailableTemplateIds())
                }
            }
            9 -> {
                val panel = target as FilePreviewPanel
                val item = payload as FileModel
                val path = item.file.absolutePath
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(path, bounds)
                val resolution = if (bounds.outWidth > 0) "${bounds.outWidth} × ${bounds.outHeight}" else null
                val bitmap = MediaUtils.decodeSampledBitmap(item.file, 380, 260)
                if (bitmap != null) MediaUtils.bitmapCache.put(path, bitmap)
                panel.mainHandler.post(DispatchRunnable(panel, item, bitmap, resolution))
            }
            14 -> (payload as HomeScreen).restoreFocus(null, "home-refresh")
            18 -> with(target as LauncherController) {
                val apps = payload as List<AppItem>
                loading = false
                val newState = state.copy(
                    apps = apps,
                    shortcuts = buildShortcuts(state.desktopState, apps),
                    loading = false,
                    revision = state.revision + 1L
                )
                state = newState
                stateListener?.invoke(newState)
                // A refresh asked for during the load runs now, on the new list.
                if (reloadPending) {
                    reloadPending = false
                    refreshApps()
                }
            }
            19 -> {
                val file = target as File
                val bitmap = payload as Bitmap
                runCatching {
                    file.parentFile?.mkdirs()
                    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }.onFailure { file.delete() }
            }
            24 -> (payload as (Any?) -> Any?).invoke((target as DesktopSubScreenSync).syncSubScreen(false))
            25 -> (target as DesktopSubScreenSync).listeners.forEach { it.invoke(payload as DesktopSubScreenSnapshot) }
        }
    }
}
