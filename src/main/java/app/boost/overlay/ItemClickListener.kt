/*
 * Handles a click on a home slot tile. The slot is chosen for a shortcut, SlotBinder handles the
 * click, a download starts, the package is launched, or an error message is submitted.
 */
package app.boost.overlay

import android.view.View
import app.install.SlotBinder
import app.packages.PackageInfoCache
import com.sydavex.launcher.R
import com.sydavex.launcher.app.LauncherApplication
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.home.ItemActionLambda
import com.sydavex.launcher.ui.home.ItemDismissLambda

class ItemClickListener(
    private val launchable: Boolean,
    private val itemKey: String,
    private val screen: HomeScreen,
    private val slot: Int,
    private val focusFrame: FocusOutlineFrame,
    private val packageName: String,
    private val appItem: AppItem?,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val callbacks = screen.callbacks
        // A launchable item or the "empty" key always opens shortcut selection for the slot, and
        // nothing else runs.
        if (launchable || itemKey == "empty") {
            callbacks.onShortcutSelected(slot)
        } else {
            // Comparing with true treats a null result like false. Only an explicit true means
            // SlotBinder consumed the click.
            if (SlotBinder.performViewClick(screen.context, focusFrame, ItemActionLambda(screen, slot), ItemDismissLambda(screen, slot)) == true) {
                return
            }

            // A blank package name skips the lookup and counts as not installed.
            val isInstalled = packageName.isNotBlank() && PackageInfoCache.isPackageInstalled(screen.context, packageName)
            // A known app item always starts a download, even when the package is already
            // installed.
            if (appItem != null) {
                callbacks.onAppNotInstalled(appItem)
            } else if (isInstalled) {
                val launcher = (screen.context.applicationContext as? LauncherApplication)
                    ?.container
                    ?.iconProvider
                // Reports an error when the launcher chain is missing (any link null) or
                // launchPackage returns false.
                if (launcher?.launchPackage(packageName) != true) {
                    callbacks.onTextSubmitted(screen.context.getString(R.string.launch_error_prefix))
                }
            } else {
                // With no app item and no installed package, the click falls back to shortcut
                // selection.
                callbacks.onShortcutSelected(slot)
            }
        }
    }
}
