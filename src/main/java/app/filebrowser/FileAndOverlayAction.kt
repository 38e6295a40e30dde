/*
 * Implements a two-argument callback whose behavior is chosen by kind: kind 0 opens a file
 * according to its MIME type through the FileViewerRouter held in target, and any other kind shows
 * a Wi-Fi password overlay on the LauncherSettingsScreen held in target. Arguments are untyped, so
 * each branch casts p1, p2 and target itself, and a kind paired with the wrong objects fails with
 * ClassCastException.
 */
package app.filebrowser

import app.home.recommend.SwitchLambda
import app.background.ThemeScreenAction
import app.settings.SettingsNavigation
import app.wifi.connection.WifiAccessPoint
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.settings.WifiPasswordOverlay
import com.sydavex.launcher.ui.tools.filemanager.model.FileCategory
import android.view.ViewGroup
import android.widget.FrameLayout
import java.io.File
import java.util.Locale

/**
 * kind 0：按 MIME 打开文件；其余：在设置页弹出 Wi-Fi 密码输入层。
 */
class FileAndOverlayAction(
    val kind: Int,
    val target: Any?,
) : Function2<Any?, Any?, Unit> {

    override fun invoke(p1: Any?, p2: Any?) {
        when (kind) {
            0 -> {
                val file = p1 as File
                val type = p2 as String
                val router = target as FileViewerRouter
                // fileOperations receives the file before any dispatch, so it runs for every type,
                // including files that end up in a dialog.
                router.fileOperations?.invoke(file)
                when {
                    type.startsWith("video/") ->
                        router.videoPlayer.play(FileViewerRouter.createFileItem(file, FileCategory.VIDEO))
                    type.startsWith("audio/") ->
                        router.audioPlayer.play(FileViewerRouter.createFileItem(file, FileCategory.AUDIO))
                    // Video and audio prefixes are tested first, so a file named clip.pdf with
                    // type video/mp4 plays as video; a PDF reported under another type still
                    // matches through its case-insensitive suffix and gets the dialog with the
                    // extra LauncherActionRunner argument, which the else branch replaces with null.
                    type == "application/pdf" ||
                        file.name.lowercase(Locale.ROOT).endsWith(".pdf") ->
                        OpenFileDialog(
                            router.context,
                            file,
                            type,
                            router.preferences,
                            LauncherActionRunner(router, 0, FileViewerRouter.createFileItem(file, FileCategory.DOC)),
                            router.clipboard,
                        ).show()
                    else ->
                        OpenFileDialog(router.context, file, type, router.preferences, null, router.clipboard).show()
                }
            }
            else -> {
                val model = p1 as WifiAccessPoint
                val callback = p2 as Function1<*, *>
                (target as LauncherSettingsScreen).apply {
                    val overlay = WifiPasswordOverlay(
                        context,
                        model,
                        SwitchLambda(this, 6, callback),
                        SettingsNavigation(this, 1),
                    )
                    // pendingCallback is set to an action wrapping this overlay before the overlay
                    // is attached.
                    pendingCallback = { ThemeScreenAction(13, overlay).invoke() }
                    // 弹层显示期间，底层设置内容不再获取焦点
                    sidebarContainer.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    // Clearing the host first keeps at most one overlay attached; an earlier one
                    // is dropped rather than stacked.
                    overlayHost.removeAllViews()
                    overlayHost.addView(
                        overlay,
                        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                    )
                }
            }
        }
    }
}
