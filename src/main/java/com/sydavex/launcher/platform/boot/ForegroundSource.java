/*
 * Seven foreground sources, with UNKNOWN declared last. The entries are built once from values()
 * at class load, and getEntries returns that same object on every call.
 */
package com.sydavex.launcher.platform.boot;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum ForegroundSource {
    OEM_PRIVILEGE,
    SYSTEM_SERVICE,
    RUNNING_TASKS_TV,
    USAGE_STATS,
    PROCESS_LIFECYCLE,
    RUNNING_PROCESSES,
    UNKNOWN;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ForegroundSource> getEntries() {
        return $ENTRIES;
    }
}
