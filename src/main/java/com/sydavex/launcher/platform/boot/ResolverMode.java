/*
 * Four resolver modes, with AUTO declared first. The entries are built once from values(), and
 * getEntries returns that single cached object.
 */
package com.sydavex.launcher.platform.boot;

import app.numeric.AppUtilsKt;

import kotlin.enums.EnumEntries;

public enum ResolverMode {
    AUTO,
    USAGE_STATS,
    RUNNING_TASKS,
    OEM_DIRECT;

    private static final EnumEntries $ENTRIES = AppUtilsKt.enumEntriesOf(values());

    public static EnumEntries<ResolverMode> getEntries() {
        return $ENTRIES;
    }
}
