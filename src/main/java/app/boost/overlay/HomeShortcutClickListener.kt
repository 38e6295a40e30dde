/*
 * Click handler for a home shortcut slot that takes exactly one outcome and stops. The outcome is
 * a direct selection, a desktop focus request, a click consumed by SlotBinder, or, for targetPkg,
 * an app hand-off, a package launch, a selection or a command_empty message.
 */
package app.boost.overlay

import android.view.View
import app.install.SlotBinder
import app.packages.PackageInfoCache
import com.sydavex.launcher.R
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.app.LauncherApplication
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.HomeShortcut
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.home.ItemClearLambda
import com.sydavex.launcher.ui.home.ItemSelectLambda

internal class HomeShortcutClickListener(
    private val allowDirect: Boolean,
    private val allowOpen: Boolean,
    private val listener: LauncherActivity.HomeCallbacks,
    private val slot: Int,
    private val isDesktop: Boolean,
    private val state: LauncherState,
    private val shortcut: HomeShortcut,
    private val items: List<HomeShortcut>,
    private val screen: HomeScreen,
    private val frame: FocusOutlineFrame,
    private val targetPkg: String,
    private val app: AppItem?
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Direct selection needs both allowDirect and allowOpen; either one alone falls through.
        if (allowDirect && allowOpen) {
            listener.onShortcutSelected(slot)
            return
        }

        if (isDesktop) {
            val mode = state.desktopState.subScreenMode
            // Only the last slot of items can be the all-apps entry. For example, with five items,
            // slot 4 of an all-apps shortcut gives "home_all_apps", and any other slot gives
            // "home_slot_N".
            val isAllApps = shortcut.opensAllApps && slot == items.lastIndex
            val action = if (isAllApps) "home_all_apps" else "home_slot_$slot"
            // When the hidden sub-screen mode is disabled, a desktop click does nothing but still
            // returns.
            if (!SubScreenModes.isDisabled(mode)) {
                val standalone = SubScreenModes.shouldOpenStandalone(
                    mode, shortcut.allAppsAction, shortcut.label
                )
                // The third onHomeSlotFocus argument carries whether SubScreenModes wants this shortcut
                // opened standalone.
                if (standalone) {
                    listener.onHomeSlotFocus(slot, false, true, action)
                } else {
                    listener.onHomeSlotFocus(slot, false, false, action)
                }
            }
            return
        }

        // performViewClick returns a nullable result; only an explicit true consumes the click,
        // while false or null continues.
        if (SlotBinder.performViewClick(
                screen.context, frame,
                ItemSelectLambda(listener, slot),
                ItemClearLambda(listener, slot)
            ) == true
        ) return

        val installed = PackageInfoCache.isPackageInstalled(screen.context, targetPkg)
        // resolved is app when given, otherwise looked up in the app repository. It is null
        // whenever the package is not installed or the application is not a LauncherApplication.
        val resolved = if (installed) app ?: (screen.context.applicationContext as? LauncherApplication)
            ?.container?.settingsCache?.findAppItem(targetPkg) else null
        when {
            installed && resolved != null -> listener.onAppNotInstalled(resolved)
            installed -> {
                val launched = (screen.context.applicationContext as? LauncherApplication)
                    ?.container?.iconProvider?.launchPackage(targetPkg)
                // A null result from a missing container or launcher is treated the same as a
                // failed launch.
                if (launched != true) listener.onTextSubmitted(screen.context.getString(R.string.command_empty))
            }
            allowOpen -> listener.onShortcutSelected(slot)
            else -> listener.onTextSubmitted(screen.context.getString(R.string.command_empty))
        }
    }
}
