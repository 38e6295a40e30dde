/*
 * Lists the three alarm modes a restart can be scheduled with, and getEntries returns them in
 * declaration order.
 */
package com.sydavex.launcher.platform.restart;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum RestartAlarmMode {
    EXACT,
    WHILE_IDLE,
    INEXACT;

    private static final EnumEntries<RestartAlarmMode> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<RestartAlarmMode> getEntries() {
        return $ENTRIES;
    }
}
