/*
 * Looks up where a not-installed app can be downloaded from: the download info the server and the
 * cached catalog registered with AppDownloadCoordinator. size is 0 when the catalog gives none.
 */
package download

import app.install.AppDownloadCoordinator

object DownloadCatalog {

    data class Entry(val url: String, val size: Long)

    fun find(packageName: String): Entry? =
        AppDownloadCoordinator.getInstallableRemoteInfo(packageName)?.let { Entry(it.downloadUrl, it.size) }
}
