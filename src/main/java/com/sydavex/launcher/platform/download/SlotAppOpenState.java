/*
 * Lists the four states of a slot's app when it is opened, and getEntries returns them in
 * declaration order.
 */
package com.sydavex.launcher.platform.download;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum SlotAppOpenState {
    Ready,
    Update,
    NeedApk,
    Waiting;

    private static final EnumEntries<SlotAppOpenState> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<SlotAppOpenState> getEntries() {
        return $ENTRIES;
    }
}
