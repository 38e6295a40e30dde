/*
 * Handles a click on a recommendation tile. If the tile's slot is not locked and a custom package
 * is stored for its key, it focuses the tile and launches that app, either as a known AppItem or
 * through openInstalledApp. Every other case ends in launchKey, with a title taken from the first
 * usable source.
 */
package app.home.recommend

import android.view.View
import app.desktop.KtvModule
import app.install.AppDownloadCoordinator
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import com.sydavex.launcher.ui.theme.recommendation.KtvRecommendationLayout

class AppTileClickListener(
    val host: HomeRecommendationBinder,
    val key: String,
    val targetPkg: String,
    val source: KtvModule,
    val tileInfo: AppDownloadCoordinator.AppRemoteInfo?,
    val appItem: AppItem?
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The slot may still be null, and a null slot counts as unlocked.
        val slot = host.findSlotByKey(key) ?: host.resolveSlot(key)
        val isLocked = slot?.isLockedOrCmsLocked ?: false
        val tilePackageName = host.preferences.getGridCustomPkg(key)
        // A locked slot ignores the customised package and goes straight to launchKey.
        if (!isLocked && !tilePackageName.isNullOrBlank()) {
            val installedPackageApp = host.findAppItem(tilePackageName)
            if (installedPackageApp != null) {
                host.requestKeyFocus(key)
                host.onAppLaunch(installedPackageApp)
                return
            }
            host.requestKeyFocus(key)
            // If the app cannot be opened, control falls through to launchKey below.
            if (host.openInstalledApp(tilePackageName)) return
        }

        // The first non-null sanitised title wins, in this order: slot target app, remote info,
        // app item, slot title, module title, and finally an empty string.
        val title = KtvRecommendationLayout.sanitizeTitle(slot?.targetApp)
            ?: KtvRecommendationLayout.sanitizeTitle(tileInfo?.title)
            ?: KtvRecommendationLayout.sanitizeTitle(appItem?.title)
            ?: KtvRecommendationLayout.sanitizeTitle(slot?.title)
            ?: KtvRecommendationLayout.sanitizeTitle(source.title)
            ?: ""
        host.launchKey(key, slot, null, targetPkg, title)
    }
}
