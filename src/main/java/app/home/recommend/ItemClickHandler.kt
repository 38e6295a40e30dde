/*
 * Handles a click on a home recommendation tile. In sub-screen mode it opens the sub-screen unless
 * that mode is disabled. Otherwise it tries three things in order: a download or update through
 * startAppDownload, then a launch of the installed app (a cached AppItem first, then by package
 * name), and finally onItemSelected with the tile index. A locked, CMS-locked or force-open tile
 * never reaches onItemSelected, but its download and launch paths still run.
 */
package app.home.recommend

import android.view.View
import app.desktop.DesktopSlotItem
import app.install.SlotAppBinding
import app.packages.PackageInfoCache
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

internal class ItemClickHandler(
    private val subScreenMode: Boolean,
    private val host: HomeRecommendationBinder,
    private val item: DesktopSlotItem?,
    private val key: String,
    private val index: Int,
    private val forceOpen: Boolean,
    private val skipTagCheck: Boolean,
    private val type: String,
    private val frame: FocusOutlineFrame,
    private val packageName: String,
    private val activityName: String,
    private val timestamp: Long,
    private val fallbackLabel: String,
    private val activity: LauncherActivity,
    private val fallbackItem: AppItem?,
    private val label: String,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val host = host
        val key = key
        if (subScreenMode) {
            if (!SubScreenModes.isDisabled(host.config.subScreenMode)) {
                host.openSubScreen(item, key)
            }
        } else {
            val slot = MinimalLayoutSpec.findSlotData(host, key, index)
            var openedProtectedApp = false
            // A missing slot counts as unprotected unless forceOpen is set. This flag only
            // suppresses the onItemSelected calls below.
            if (slot?.isLockedOrCmsLocked == true || forceOpen) {
                openedProtectedApp = true
            }
            val onItemSelected = host.onItemSelected
            // Empty tiles and tag-skipping tiles bypass both the download and the launch attempts.
            if (skipTagCheck || type == "empty") {
                if (!openedProtectedApp) {
                    onItemSelected.invoke(index)
                }
            } else {
                // If the tag is absent or not a SlotAppBinding, every value below falls back to a
                // constructor argument.
                val tag = frame.getTag(2131362016)
                val binding = tag as? SlotAppBinding
                val downloadUrl = binding?.downloadUrl ?: ""
                // A non-blank download URL fills the label argument. A blank or missing one passes
                // the constructor's label instead.
                val label = downloadUrl.ifBlank { label }
                val versionCode = binding?.versionCode ?: timestamp
                val state = binding?.state
                val remoteVersionName = binding?.remoteVersionName ?: fallbackLabel
                // A true result means the click was handled; only false falls through to the
                // installed-app launch.
                if (!host.startAppDownload(
                        packageName,
                        activityName,
                        label,
                        versionCode,
                        key,
                        state,
                        remoteVersionName
                    )
                ) {
                    val installed = PackageInfoCache.isPackageInstalled(activity, packageName)
                    val appItem = if (installed) {
                        // The host's app list is searched first; fallbackItem is used only when no
                        // package matches.
                        host.apps.firstOrNull { it.packageName == packageName } ?: fallbackItem
                    } else {
                        null
                    }
                    if (installed && appItem != null) {
                        host.requestKeyFocus(key)
                        host.onAppLaunch.invoke(appItem)
                    } else if (installed) {
                        host.requestKeyFocus(key)
                        if (!host.openInstalledApp(packageName)) {
                            if (!openedProtectedApp) {
                                onItemSelected.invoke(index)
                            }
                        }
                    } else if (!openedProtectedApp) {
                        onItemSelected.invoke(index)
                    }
                }
            }
        }
    }

}
