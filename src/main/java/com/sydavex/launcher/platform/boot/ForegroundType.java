/*
 * Four foreground types, with UNKNOWN last. The entries are built once from values(), and
 * getEntries returns that cached object each time.
 */
package com.sydavex.launcher.platform.boot;

import app.numeric.AppUtilsKt;

import kotlin.enums.EnumEntries;

public enum ForegroundType {
    SELF_HOME,
    OTHER_HOME,
    NORMAL_APP,
    UNKNOWN;

    private static final EnumEntries $ENTRIES = AppUtilsKt.enumEntriesOf(values());

    public static EnumEntries<ForegroundType> getEntries() {
        return $ENTRIES;
    }
}
