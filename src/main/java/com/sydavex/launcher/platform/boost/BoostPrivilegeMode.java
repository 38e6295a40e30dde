/*
 * Three privilege levels: NORMAL, ROOT and SYSTEM. The entries are built once from values(), and
 * getEntries returns that cached object.
 */
package com.sydavex.launcher.platform.boost;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum BoostPrivilegeMode {
    NORMAL,
    ROOT,
    SYSTEM;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(BoostPrivilegeMode.values());

    public static EnumEntries<BoostPrivilegeMode> getEntries() {
        return $ENTRIES;
    }
}
