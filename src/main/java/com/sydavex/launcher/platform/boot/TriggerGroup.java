/*
 * Four trigger groups: BOOT, USB_STORAGE, NETWORK and PASSIVE. The entries are built once, and
 * getEntries returns them each call.
 */
package com.sydavex.launcher.platform.boot;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum TriggerGroup {
    BOOT,
    USB_STORAGE,
    NETWORK,
    PASSIVE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<TriggerGroup> getEntries() {
        return $ENTRIES;
    }
}
