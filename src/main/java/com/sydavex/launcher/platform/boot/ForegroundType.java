/*
 * Four foreground types, with UNKNOWN last. The entries are built once from values(), and
 * getEntries returns that cached object each time.
 */
package com.sydavex.launcher.platform.boot;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum ForegroundType {
    SELF_HOME,
    OTHER_HOME,
    NORMAL_APP,
    UNKNOWN;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ForegroundType> getEntries() {
        return $ENTRIES;
    }
}
