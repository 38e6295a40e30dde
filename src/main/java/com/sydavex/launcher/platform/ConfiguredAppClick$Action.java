/*
 * Same three outcomes as the cast target: LAUNCH, INSTALL and WAIT_DOWNLOAD. The entries are built
 * once at class load and returned by getEntries.
 */
package com.sydavex.launcher.platform;

import app.numeric.AppUtilsKt;

import kotlin.enums.EnumEntries;

public enum ConfiguredAppClick$Action {
    LAUNCH,
    INSTALL,
    WAIT_DOWNLOAD;

    private static final EnumEntries $ENTRIES = AppUtilsKt.enumEntriesOf(ConfiguredAppClick$Action.values());

    public static EnumEntries<ConfiguredAppClick$Action> getEntries() {
        return $ENTRIES;
    }
}
