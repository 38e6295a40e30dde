/*
 * One blocked-packages result: channel, package set, version and a not-modified flag.
 */
package app.iconloader

data class BlockedAppsSnapshot(
    val channel: String,
    val packages: Set<String>,
    val version: String,
    val notModified: Boolean
)
