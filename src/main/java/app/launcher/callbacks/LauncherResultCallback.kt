/*
 * Acts on one incoming value per kind, casting captured and extra to what that branch needs. The
 * branches finish a PIN check, ask for PIN confirmation, report to a waiting thread, queue an
 * uninstall, cancel a pending task, add an app to a group, set a shortcut icon, or join Wi-Fi.
 */
package app.launcher.callbacks

import android.graphics.Bitmap
import app.background.PinInputDialog
import app.desktop.DesktopActionTask
import app.device.DeviceAppCommandCoordinator
import app.handler.DeferredTask
import app.handler.d_2
import app.network.AppUninstallCommand
import app.settings.WifiResultCallback
import app.wifi.connection.WifiAccessPoint
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.AppGroup
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.home.ShortcutPickerTile
import com.sydavex.launcher.ui.settings.WifiSettingsPanel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

internal class LauncherResultCallback(
    private val captured: Any?,
    private val kind: Int,
    private val extra: Any?
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any = when (kind) {
        0 -> {
            val accepted = value as Boolean
            val done = extra as (Any?) -> Any?
            val activity = captured as LauncherActivity
            // The decision goes to the UI thread as DeferredLauncherTask kind 0, which calls done
            // with it and unlocks on success.
            activity.runOnUiThread(DeferredLauncherTask(0, done, activity, accepted))
        }
        1 -> {
            val pin = value as String
            val returnKey = extra as String
            val activity = captured as LauncherActivity
            // The first PIN travels inside the confirmation callback so the second entry can be
            // compared with it. returnKey says where to go after a match.
            PinInputDialog(activity, "再次输入 4 位密码", PinConfirmCallback(pin, activity, returnKey)).show()
        }
        2 -> {
            val ok = value as Boolean
            val result = captured as AtomicBoolean
            val latch = extra as CountDownLatch
            // The result is set before the latch is released, so a thread waiting on the latch
            // reads the final value.
            result.set(ok)
            latch.countDown()
        }
        3 -> {
            val callback = value as (Any?, Any?) -> Unit
            val checker = (captured as DeviceAppCommandCoordinator).packageChecker
            val command = extra as AppUninstallCommand
            // The uninstall runs on the package checker's executor with the command's package name
            // and exec mode, not on the calling thread.
            checker.executor.execute(DesktopActionTask(command.packageName, checker, callback, command.execMode))
        }
        4 -> {
            val fallback = captured as d_2
            val task = extra as DeferredTask
            fallback.handler?.removeCallbacks(task)
            Unit
        }
        5 -> {
            val item = value as AppItem
            val all = captured as AllAppsScreen
            val group = extra as AppGroup
            all.desktopConfig.addPackageToGroup(group.id, item.packageName)
            all.refreshEntries(true)
            Unit
        }
        6 -> {
            val bitmap = value as Bitmap?
            val tile = captured as ShortcutPickerTile
            val shortcut = extra as AppItem
            // The icon is applied only if the tile still shows this shortcut. A tile reused for
            // another item by the time the bitmap arrives keeps its icon, and a null bitmap
            // changes nothing.
            if (tile.iconKey == shortcut.id && bitmap != null) tile.iconView.setImageBitmap(bitmap)
            Unit
        }
        else -> {
            val pin = value as String
            val panel = captured as WifiSettingsPanel
            val target = extra as WifiAccessPoint
            panel.scrollView.scrollTo(0, 0)
            val callback = WifiResultCallback(panel, 0)
            panel.connectionController.connectNetwork(target, pin, callback)
            Unit
        }
    }
}
