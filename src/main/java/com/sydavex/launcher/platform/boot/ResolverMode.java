/*
 * Four resolver modes, with AUTO declared first. The entries are built once from values(), and
 * getEntries returns that single cached object.
 */
package com.sydavex.launcher.platform.boot;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum ResolverMode {
    AUTO,
    USAGE_STATS,
    RUNNING_TASKS,
    OEM_DIRECT;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ResolverMode> getEntries() {
        return $ENTRIES;
    }
}
