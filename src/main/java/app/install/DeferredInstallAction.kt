/*
 * Looks up a replacement download URL for a package whose earlier URL failed, then posts a
 * ResolvedInstallTask with that result and the original request values. The lookup runs inside
 * invoke, so it happens on the caller's thread. The follow-up always runs through
 * AppDownloadCoordinator.mainHandler, which also handles a blank result.
 */
package app.install

import android.content.Context
import com.sydavex.launcher.platform.download.AppDownloadSurface

class DeferredInstallAction(
    val expectedVersionCode: Long,
    val callback: ((Boolean) -> Unit)?,
    val context: Context,
    val surface: com.sydavex.launcher.platform.download.AppDownloadSurface,
    val packageName: String,
    val failedUrl: String,
    val title: String,
    val slotId: String,
) : Function0<Unit> {
    override fun invoke() {
        val resolvedUrl = AppDownloadCoordinator.resolveIconUrl(context, packageName, failedUrl)
        AppDownloadCoordinator.mainHandler.post(
            ResolvedInstallTask(
                resolvedUrl = resolvedUrl,
                context = context,
                callback = callback,
                packageName = packageName,
                title = title,
                expectedVersionCode = expectedVersionCode,
                surface = surface,
                slotId = slotId,
            ),
        )
    }
}
