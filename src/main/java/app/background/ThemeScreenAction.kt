// SavedStateHandlesVM and its factory types are internal to androidx.lifecycle
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.background

import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.InitializerViewModelFactory
import androidx.lifecycle.viewmodel.ViewModelInitializer
import app.ui.misc.ScreensaverDialog
import app.filebrowser.OpenFileDialog
import app.boost.BoostSession
import app.dialog.AppGroupDialog
import app.dialog.RecyclerUpdateTask
import app.wallpaper.FileOpener2 as DispatchRunnable
import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog
import com.sydavex.launcher.ui.screensaver.ScreensaverClockWidget
import com.sydavex.launcher.ui.screensaver.ScreensaverView
import com.sydavex.launcher.ui.settings.AboutUsScreen
import com.sydavex.launcher.ui.settings.WifiPasswordOverlay
import com.sydavex.launcher.ui.tools.ThemeScreen
import com.sydavex.launcher.ui.tools.WallpaperScreen
import com.sydavex.launcher.ui.tools.WeatherScreen
import kotlin.jvm.internal.Lambda

/**
 * Zero-argument callback that runs the action selected by [action] on [target].
 */
class ThemeScreenAction(@JvmField val action: Int, @JvmField val target: Any?) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Each branch casts target to the type it expects, so pairing an action with the wrong kind of
     * target throws ClassCastException. Actions 0 to 12 each select their own branch; every other
     * value, including negatives, falls through to the WifiPasswordOverlay branch. Branches that
     * only cause side effects return Unit, while 1, 6, 9 and 10 return an object and the fallback
     * returns Boolean.TRUE.
     */
    override fun invoke(): Any? {
        when (action) {
            0 -> {
        val themeScreen = target as ThemeScreen
        // A missing cover asks for the one allowed retry of the theme list and does nothing else.
        themeScreen.loadThemes(true)
        return Unit
            }
            1 -> {
        val wallpaperScreen = target as WallpaperScreen
        // The focused view is looked up inside the wallpaper screen first. When that lookup
        // gives null, the restore button is returned instead.
        val whichThumb: View? = wallpaperScreen.findFocus()
        return whichThumb ?: wallpaperScreen.restoreContainer
            }
            2 -> {
        val weatherScreen = target as WeatherScreen
        // post defers the BackgroundTask runnable to a later pass of the view's message queue,
        // so it has not run yet when this call returns Unit.
        weatherScreen.post(BackgroundTask(2, weatherScreen))
        return Unit
            }
            3 -> {
        val openFileDialog = target as OpenFileDialog
        // The dialog is always dismissed before openWithChooser is called.
        openFileDialog.dismiss()
        openFileDialog.openWithChooser()
        return Unit
            }
            4 -> {
        val screensaverDialog = target as ScreensaverDialog
        screensaverDialog.dismiss()
        return Unit
            }
            5 -> {
        val boostSession = target as BoostSession
        // Only the running flag is cleared. No thread is interrupted or joined here, and the call
        // returns at once.
        boostSession.running.set(false)
        return Unit
            }
            6 -> {
        val componentActivity = target as ComponentActivity
        // The factory holds one initializer, and that initializer builds a SavedStateHandlesVM.
        val initializers = ArrayList<ViewModelInitializer<*>>()
        initializers.add(ViewModelInitializer(SavedStateHandlesVM::class.java) { SavedStateHandlesVM() })
        val factory = InitializerViewModelFactory(*initializers.toTypedArray())
        // ViewModelProvider.get returns the instance already stored under this key in the
        // activity's viewModelStore when one exists. Repeated calls on the same activity therefore
        // yield one shared SavedStateHandlesVM, and the factory only runs on the first request.
        // The key must stay unchanged, or a second instance would be created alongside the first.
        return ViewModelProvider(
            componentActivity.viewModelStore,
            factory,
            componentActivity.defaultViewModelCreationExtras
        ).get("androidx.lifecycle.internal.SavedStateHandlesVM", SavedStateHandlesVM::class.java)
            }
            7 -> {
        val dialog = target as AppGroupDialog
        // hostDialog is cleared before the update is posted, so the RecyclerUpdateTask posted
        // with mode 1 always runs after the field is already null.
        dialog.hostDialog = null
        dialog.recyclerView.post(RecyclerUpdateTask(1, dialog))
        return Unit
            }
            8 -> {
        // target is treated as a nullable Function0. A null target makes this a no-op, and the
        // callback's own result is discarded in favour of Unit.
        val callback = target as Function0<*>?
        callback?.invoke()
        return Unit
            }
            9 -> {
        // Returns the dialog's app list; nothing is changed or posted.
        return (target as ShortcutAppPickerDialog).apps
            }
            10 -> {
        val clockWidget = target as ScreensaverClockWidget
        // Returns the widget's last clock instant to the caller without changing it.
        return clockWidget.lastUpdateMillis
            }
            11 -> {
        val saverView = target as ScreensaverView
        // Posts DispatchRunnable with code 22 and this view, so it runs on a later message-queue
        // pass rather than inside this call.
        saverView.post(DispatchRunnable(22, saverView))
        return Unit
            }
            12 -> {
        val aboutUsScreen = target as AboutUsScreen
        // Hands showDocument the screen, a fixed title literal, the screen's subtitle and a fixed
        // body literal. Both texts are inline here, so changing what is shown means editing these
        // strings.
        AboutUsScreen.showDocument(aboutUsScreen, "\u793a\u4f8b\u684c\u9762\u9690\u79c1\u4fdd\u62a4\u6307\u5f15", aboutUsScreen.subtitle, "\u66f4\u65b0\u65e5\u671f\uff1a2026\u5e749\u6708\n\u751f\u6548\u65e5\u671f\uff1a2026\u5e749\u6708\n\u53d1\u5e03\u5355\u4f4d\uff1a\u793a\u4f8b\u516c\u53f8\uff08\u4ee5\u4e0b\u7b80\u79f0\u201c\u793a\u4f8b\u201d\u6216\u201c\u6211\u4eec\u201d\uff09\n\n\u793a\u4f8b\u516c\u53f8\u9ad8\u5ea6\u91cd\u89c6\u7528\u6237\u7684\u9690\u79c1\u5b89\u5168\u4e0e\u4e2a\u4eba\u4fe1\u606f\u4fdd\u62a4\u3002\u672c\u6307\u5f15\u65e8\u5728\u5411\u60a8\u6e05\u6670\u8bf4\u660e\u793a\u4f8b\u5927\u5c4f\u684c\u9762\u5728\u60a8\u4f7f\u7528\u8fc7\u7a0b\u4e2d\u5982\u4f55\u6536\u96c6\u3001\u4f7f\u7528\u3001\u5b58\u50a8\u53ca\u4fdd\u62a4\u76f8\u5173\u8bbe\u5907\u4fe1\u606f\uff0c\u4ee5\u53ca\u60a8\u6240\u4eab\u6709\u7684\u81ea\u4e3b\u63a7\u5236\u6743\u5229\u3002\n\n\u4e00\u3001\u6211\u4eec\u6536\u96c6\u7684\u4fe1\u606f\u53ca\u76ee\u7684\n\u4e3a\u5411\u60a8\u63d0\u4f9b\u7a33\u5b9a\u53ef\u9760\u7684\u5927\u5c4f\u684c\u9762\u670d\u52a1\uff0c\u793a\u4f8b\u684c\u9762\u9075\u5faa\u201c\u6700\u5c0f\u5fc5\u8981\u539f\u5219\u201d\uff0c\u4ec5\u6536\u96c6\u5b9e\u73b0\u684c\u9762\u529f\u80fd\u6240\u5fc5\u9700\u7684\u8bbe\u5907\u8fd0\u884c\u6570\u636e\uff1a\n1. \u8bbe\u5907\u786c\u4ef6\u89c4\u683c\u4e0e\u6807\u8bc6\uff1a\u5305\u62ec\u8bbe\u5907\u578b\u53f7\uff08Model\uff09\u3001\u5236\u9020\u54c1\u724c\uff08Brand\uff09\u3001Android\u7cfb\u7edf\u7248\u672c\u3001\u82af\u7247\u67b6\u6784\u3001\u6709\u7ebf/\u65e0\u7ebfMAC\u5730\u5740\u53ca\u672c\u5730IP\u3002\u7528\u4e8e\u4fdd\u969c\u5927\u5c4fUI\u5206\u8fa8\u7387\u9002\u914d\u3001\u6309\u952e\u952e\u503c\u6620\u5c04\u53ca\u7248\u672c\u517c\u5bb9\u6027\u68c0\u6d4b\u3002\n2. \u684c\u9762\u8fd0\u884c\u4e0e\u6027\u80fd\u72b6\u6001\uff1a\u5305\u62ecRAM\u5185\u5b58\u5360\u7528\u7387\u3001\u5b58\u50a8\u7a7a\u95f4\u5bb9\u91cf\u53ca\u7f51\u7edc\u5ef6\u8fdf\u6570\u636e\u3002\u4ec5\u5728\u60a8\u4e3b\u52a8\u53d1\u8d77\u201c\u667a\u80fd\u6e05\u7406\u201d\u6216\u201c\u7f51\u7edc\u68c0\u6d4b\u201d\u65f6\u5728\u672c\u5730\u8ba1\u7b97\u5e76\u5448\u73b0\uff0c\u6570\u636e\u4e0d\u4e0a\u62a5\u3002\n3. \u684c\u9762\u81ea\u5b9a\u4e49\u504f\u597d\uff1a\u5305\u62ec\u60a8\u5728\u793a\u4f8b\u684c\u9762\u8bbe\u7f6e\u7684\u5feb\u6377\u5e94\u7528\u76f4\u8fbe\u6309\u952e\u3001\u5916\u89c2\u4e3b\u9898\u6a21\u5f0f\uff08\u6d45\u8272/\u6df1\u8272/\u81ea\u52a8\uff09\u3001\u5f00\u673a\u81ea\u542f\u7b56\u7565\u53ca\u5929\u6c14\u57ce\u5e02\u914d\u7f6e\u3002\u6b64\u7c7b\u504f\u597d\u5747\u6301\u4e45\u5316\u4fdd\u5b58\u5728\u60a8\u8bbe\u5907\u7684\u672c\u5730SharedPreferences\u4e2d\u3002\n\n\u4e8c\u3001\u7b2c\u4e09\u65b9SDK\u4e0e\u670d\u52a1\u8bf4\u660e\n1. \u5929\u6c14\u670d\u52a1\uff1a\u7528\u4e8e\u5728\u684c\u9762\u9996\u9875\u53f3\u4e0a\u89d2\u5c55\u793a\u5f53\u524d\u57ce\u5e02\u5929\u6c14\u4e0e\u6e29\u5ea6\uff0c\u4ec5\u8bf7\u6c42\u5fc5\u8981\u7684\u57ce\u5e02\u7f16\u7801\uff0c\u4e0d\u8ffd\u8e2a\u7528\u6237\u7cbe\u786e\u5730\u7406\u5b9a\u4f4d\u3002\n2. \u793a\u4f8b\u684c\u9762\u4e0d\u5305\u542b\u4efb\u4f55\u672a\u7ecf\u6388\u6743\u7684\u7b2c\u4e09\u65b9\u5e7f\u544a\u63a8\u5e7f\u6216\u8fdd\u89c4\u6570\u636e\u8ffd\u8e2a\u7ec4\u4ef6\u3002\n\n\u4e09\u3001\u4fe1\u606f\u5b58\u50a8\u4e0e\u5b89\u5168\u4fdd\u62a4\n1. \u672c\u5730\u5316\u5b58\u50a8\uff1a\u60a8\u7684\u684c\u9762\u5feb\u6377\u952e\u5e03\u5c40\u3001\u58c1\u7eb8\u8bbe\u7f6e\u7b49\u4e2a\u6027\u5316\u6570\u636e\u5747\u4fdd\u5b58\u5728\u7535\u89c6\u672c\u5730\uff0c\u4e0d\u8fdb\u884c\u672a\u7ecf\u8bb8\u53ef\u7684\u8de8\u8bbe\u5907\u540c\u6b65\u3002\n2. \u5b89\u5168\u4fdd\u969c\uff1a\u793a\u4f8b\u516c\u53f8\u91c7\u7528\u4e1a\u754c\u6210\u719f\u7684\u5b89\u5168\u6807\u51c6\u4e0e\u9632\u62a4\u63aa\u65bd\uff0c\u9632\u6b62\u6570\u636e\u906d\u5230\u672a\u7ecf\u6388\u6743\u7684\u8bbf\u95ee\u3001\u6cc4\u9732\u6216\u7be1\u6539\u3002\n\n\u56db\u3001\u7528\u6237\u6743\u5229\u4e0e\u63a7\u5236\n1. \u81ea\u4e3b\u6e05\u9664\u7f13\u5b58\uff1a\u60a8\u53ef\u968f\u65f6\u5728\u793a\u4f8b\u684c\u9762\u4fa7\u8fb9\u680f\u3010\u667a\u80fd\u6e05\u7406\u3011\u4e2d\u4e00\u952e\u91ca\u653e\u8fd0\u884c\u5185\u5b58\u4e0e\u4e34\u65f6\u7f13\u5b58\u3002\n2. \u6062\u590d\u51fa\u5382\u504f\u597d\uff1a\u5728\u3010\u7cfb\u7edf\u8bbe\u7f6e\u3011\u6216\u6e05\u9664\u5e94\u7528\u6570\u636e\u5373\u53ef\u91cd\u7f6e\u5168\u90e8\u684c\u9762\u672c\u5730\u4e2a\u6027\u5316\u914d\u7f6e\u3002\n\n\u4e94\u3001\u672a\u6210\u5e74\u4eba\u4fdd\u62a4\u4e0e\u8054\u7cfb\u65b9\u5f0f\n\u793a\u4f8b\u684c\u9762\u4f5c\u4e3a\u5bb6\u5ead\u5927\u5c4f\u901a\u7528\u7ec8\u7aef\uff0c\u4e0d\u6536\u96c6\u672a\u6210\u5e74\u4eba\u4e13\u5c5e\u654f\u611f\u4fe1\u606f\u3002\u5982\u60a8\u5bf9\u672c\u9690\u79c1\u4fdd\u62a4\u6307\u5f15\u6709\u4efb\u4f55\u610f\u89c1\u6216\u54a8\u8be2\uff0c\u8bf7\u8054\u7cfb\u793a\u4f8b\u516c\u53f8\u6280\u672f\u670d\u52a1\u652f\u6301\u56e2\u961f\u3002")
        return Unit
            }
            else -> {
        // This branch is reached by every action value not matched above.
        val wifiPasswordOverlay = target as WifiPasswordOverlay
        wifiPasswordOverlay.hide()
        // onClose always runs after hide. Unlike the other side-effect branches, this one returns
        // Boolean.TRUE instead of Unit.
        wifiPasswordOverlay.onClose.invoke()
        return java.lang.Boolean.TRUE
            }
        }
    }
}
