/*
 * Six exit reasons, with UNKNOWN declared last as the catch-all. The entries are built once from
 * values(), and getEntries returns that single cached object.
 */
package com.sydavex.launcher.platform.boot;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum ExitReason {
    APP_LAUNCH,
    SETTINGS,
    FILE_MANAGER,
    USER_HOME_ACTION,
    SYSTEM_DIALOG,
    UNKNOWN;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ExitReason> getEntries() {
        return $ENTRIES;
    }
}
