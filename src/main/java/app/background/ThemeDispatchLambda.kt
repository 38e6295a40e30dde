/*
 * Routes one Lambda class to eleven unrelated callbacks: caseId, fixed at construction, picks the
 * branch, and each branch casts target and p1 to the types it needs, so a caseId paired with the
 * wrong target or argument fails with ClassCastException. The branches cover applying a chosen
 * theme, refreshing wallpaper, an automatic boost after an app launch, showing a boost result, and
 * smaller UI and preference actions. Most branches return Unit, while caseIds 4, 6 and 7 return a
 * value the caller can use.
 */
package app.background

import android.graphics.Bitmap
import app.boost.BoostPreparation
import app.boost.BoostResult
import app.boost.overlay.BoostProgressDialog
import app.boost.overlay.BoostToast
import app.home.recommend.ActionLambda
import app.home.recommend.SwitchLambda
import app.home.recommend.TaskRunnable
import app.io.startNamedThread
import app.launcher.AppRepository
import app.launcher.callbacks.AppContainer
import app.launcher.callbacks.DialogShowListener
import app.launcher.callbacks.LauncherDispatchCallback
import app.launcher.callbacks.LauncherNavigator
import app.launcher.callbacks.LauncherSupplierAction
import app.launcher.theme.LauncherThemeSpec
import app.launcher.theme.ThemePresets
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.platform.boost.BoostPrivilegeMode
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog
import com.sydavex.launcher.ui.lock.DeviceLockOverlay
import com.sydavex.launcher.ui.settings.ToolsPanel
import com.sydavex.launcher.ui.tools.ThemeScreen
import com.sydavex.launcher.ui.tools.WallpaperScreen
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Lambda

class ThemeDispatchLambda(
    val caseId: Int,
    val target: Any,
) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (caseId) {
        0 -> {
            val spec = p1 as LauncherThemeSpec
            val receiver = target as ThemeScreen
            // While inputLocked is true the selection is ignored, and the lock is set before any
            // apply work, so a repeated press during an apply does nothing.
            if (receiver.inputLocked) {
                Unit
            } else {
                receiver.inputLocked = true
                val templateId = spec.themeId
                val fallbackTemplateId = ThemePresets.resolveAlias(templateId)
                // The catalog entry may be listed under the original id or the resolved alias, so
                // either one matches; when neither does, templateMeta stays null and is passed on
                // as null.
                val templateMeta = receiver.catalog.firstOrNull {
                    it.templateId == templateId || it.templateId == fallbackTemplateId
                }
                val builtIn = ThemePresets.isKnownTheme(fallbackTemplateId)
                val api = receiver.themeRepository
                val prefs = receiver.preferences
                if (builtIn) {
                    // A built-in theme is prefetched first when a repository exists and either a
                    // prefetch is already pending in prefetchLatches or the theme was never
                    // prefetched and preferences mark it stale; the apply is then handed to a
                    // background thread along with the latch.
                    if (api != null && (
                            receiver.prefetchLatches.containsKey(fallbackTemplateId) ||
                                (!receiver.prefetchedIds.contains(fallbackTemplateId) && prefs.isTemplateStale(fallbackTemplateId))
                            )
                    ) {
                        val latch = receiver.prefetchTheme(fallbackTemplateId)
                        startNamedThread("theme-apply-wait-$fallbackTemplateId", ThemeLatchLambda(receiver, latch, fallbackTemplateId, spec, templateMeta))
                    } else {
                        prefs.applyTemplate(fallbackTemplateId)
                        receiver.selectTheme(spec, templateMeta)
                    }
                } else if (templateMeta != null && prefs.applyDynamicTemplate(templateMeta)) {
                    receiver.selectTheme(spec, templateMeta)
                } else if (api == null) {
                    receiver.saveDesktopLayout(fallbackTemplateId, templateMeta)
                    receiver.selectTheme(spec, templateMeta)
                } else {
                    receiver.saveDesktopLayout(fallbackTemplateId, templateMeta)
                    receiver.selectTheme(spec, templateMeta)
                    // The layout is saved and the selection shown first, and the document fetch
                    // then runs off the calling thread.
                    startNamedThread("theme-document-fetch", ActionLambda(receiver, api, spec, 2))
                }
                Unit
            }
        }
        1 -> {
            (target as WallpaperScreen).post(WallpaperRunnable(target, 0))
            Unit
        }
        2 -> {
            val pkg = p1 as String
            val controller = (target as AppContainer).shortcutStore.value
            val launchedPackage = pkg.trim()
            val autoClean = controller.settings.launcherPrefs.getBoolean("auto_clean_on_launch", true)
            val running = controller.running.get()
            val ownPackage = controller.context.packageName
            if (autoClean && !running) {
                val trimmed = launchedPackage.trim()
                // The earlier get() is only a quick check, and this compareAndSet is what claims
                // the boost, so two racing launches start at most one. Blank names and this app's
                // own package never boost; for example, "  com.example.app " is trimmed to
                // "com.example.app" before the comparison.
                if (!trimmed.isBlank() && trimmed != ownPackage && controller.running.compareAndSet(false, true)) {
                    if (Logger.isLoggable(2)) {
                        // The message is evaluated, but no log call follows.
                        runCatching { "LaunchBoost start after opening $launchedPackage" }
                            .getOrElse { "<log message evaluation failed: ${it.message}>" }
                    }
                    val progress = BoostToast(controller.context, ThemeScreenAction(5, controller))
                    // The toast is shown 600 ms later, over the app just opened.
                    controller.handler.postDelayed({ progress.show() }, 600L)
                    val session = controller.session
                    val onProgress = SwitchLambda(controller, 2, progress)
                    if (!session.started.compareAndSet(false, true)) {
                        // A session is already running: report progress right away.
                        onProgress(BoostResult(BoostPrivilegeMode.NORMAL, 0, 0, "\u6b63\u5728\u52a0\u901f"))
                    } else {
                        val sessionPackage = launchedPackage.trim()
                        // A blank package is stored as null, and the session work then runs on the
                        // session's executor, reporting through onProgress.
                        session.targetPackage = if (!sessionPackage.isBlank()) sessionPackage else null
                        session.executor.execute { session.run(onProgress) }
                    }
                }
            }
            Unit
        }
        3 -> {
            val result = p1 as BoostPreparation
            val navigator = target as LauncherNavigator
            val activity = navigator.activity
            val detail = result.detail
            // On success the detail is shown and a follow-up is posted 700 ms later on the decor
            // view; on failure only the failure dialog appears.
            if (result.success) {
                navigator.showMessage(detail)
                activity.window.decorView.postDelayed(TaskRunnable(activity, 24, navigator), 700L)
            } else {
                BoostProgressDialog(
                    activity,
                    LauncherDispatchCallback(activity, 2),
                    LauncherSupplierAction(activity, 2),
                ).apply { setOnShowListener(DialogShowListener(1, this)) }.show()
            }
            Unit
        }
        // Lowercasing with Locale.ROOT keeps the result independent of the device language, so the
        // check only matches lowercase entries in blockedPackages.
        4 -> (target as AppRepository).blockedPackages.contains((p1 as String).lowercase(Locale.ROOT))
        5 -> { (target as CountDownLatch).countDown(); Unit }
        6 -> {
            val range = p1 as IntRange
            val text = target as String
            // A substring taken with an IntRange includes both ends, so "launcher" with 0..3 gives
            // "laun"; a range outside the string throws.
            text.substring(range)
        }
        7 -> (target as HomeScreen).focusEngine.requestFocus("theme-dispatch", p1 as String)
        8 -> {
            val app = p1 as AppItem
            val dialog = target as ShortcutAppPickerDialog
            // Both branches hand the app to selectCallback, and only when systemOnly is false does
            // the dialog close afterwards.
            if (dialog.systemOnly) {
                dialog.selectCallback(app)
            } else {
                dialog.selectCallback(app)
                dialog.dismiss()
            }
            Unit
        }
        9 -> {
            val bitmap = p1 as Bitmap?
            if (bitmap != null) {
                val overlay = target as DeviceLockOverlay
                // A null bitmap is ignored, and the image is only set while the background view is
                // still attached to a parent.
                if (overlay.backgroundImageView.parent != null) {
                    overlay.backgroundImageView.setImageBitmap(bitmap)
                }
            }
            Unit
        }
        else -> {
            // Every caseId not matched above lands here, including values outside 0 to 9; the flag
            // is written with apply(), which commits asynchronously, before actions receives the
            // new value.
            val checked = p1 as Boolean
            val panel = target as ToolsPanel
            panel.preferences.launcherPrefs.edit().putBoolean("net_speed_enabled", checked).apply()
            panel.actions.invoke(checked)
            Unit
        }
    }
}
