/*
 * A closed set of sync states for exhaustive matching. The offline and network-error cases each
 * split on whether a cached template exists, and the no-cache variants default to the theme id
 * "minimal".
 */
package app.desktop

sealed class SubScreenSyncResult {
    data object Idle : SubScreenSyncResult()

    data object Syncing : SubScreenSyncResult()

    data class OfflineNoCache(
        val fallbackThemeId: String = "minimal",
    ) : SubScreenSyncResult()

    data class OfflineWithCache(
        val cachedTemplateId: String,
        val cachedVersion: Long,
    ) : SubScreenSyncResult()

    data class NetworkErrorNoCache(
        val fallbackThemeId: String = "minimal",
        val error: Throwable,
    ) : SubScreenSyncResult()

    data class NetworkErrorWithCache(
        val cachedTemplateId: String,
        val error: Throwable,
    ) : SubScreenSyncResult()
}
