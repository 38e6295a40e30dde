/*
 * Selector that maps an InstallingRecord to its title.
 */
package app.install

data object EntryTitleSelector : Function1<AppDownloadCoordinator.InstallingRecord, Any?> {
    override fun invoke(entry: AppDownloadCoordinator.InstallingRecord): Any? =
        entry.title
}
