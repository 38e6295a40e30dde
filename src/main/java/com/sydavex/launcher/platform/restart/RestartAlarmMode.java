/*
 * Lists the three alarm modes a restart can be scheduled with, and getEntries returns them in
 * declaration order.
 */
package com.sydavex.launcher.platform.restart;

import app.numeric.AppUtilsKt;

import kotlin.enums.EnumEntries;

public enum RestartAlarmMode {
    EXACT,
    WHILE_IDLE,
    INEXACT;

    private static final EnumEntries<RestartAlarmMode> $ENTRIES = AppUtilsKt.enumEntriesOf(values());

    public static EnumEntries<RestartAlarmMode> getEntries() {
        return $ENTRIES;
    }
}
