/*
 * Selector that maps an InstallingRecord to its packageName.
 */
package app.install

data object EntryPackageSelector : Function1<AppDownloadCoordinator.InstallingRecord, String> {
    override fun invoke(entry: AppDownloadCoordinator.InstallingRecord): String =
        entry.packageName
}
