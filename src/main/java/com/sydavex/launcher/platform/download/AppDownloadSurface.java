/*
 * Names the five surfaces an app download can be started from, and getEntries returns them all in
 * declaration order.
 */
package com.sydavex.launcher.platform.download;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum AppDownloadSurface {
    BACKGROUND,
    TOP_BAR,
    HOME_SHORTCUT,
    RECOMMENDATION,
    ALL_APPS;

    private static final EnumEntries<AppDownloadSurface> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<AppDownloadSurface> getEntries() {
        return $ENTRIES;
    }
}
