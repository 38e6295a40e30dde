/*
 * Seven foreground sources, with UNKNOWN declared last. The entries are built once from values()
 * at class load, and getEntries returns that same object on every call.
 */
package com.sydavex.launcher.platform.boot;

import app.numeric.AppUtilsKt;

import kotlin.enums.EnumEntries;

public enum ForegroundSource {
    OEM_PRIVILEGE,
    SYSTEM_SERVICE,
    RUNNING_TASKS_TV,
    USAGE_STATS,
    PROCESS_LIFECYCLE,
    RUNNING_PROCESSES,
    UNKNOWN;

    private static final EnumEntries $ENTRIES = AppUtilsKt.enumEntriesOf(values());

    public static EnumEntries<ForegroundSource> getEntries() {
        return $ENTRIES;
    }
}
