/*
 * Four trigger groups: BOOT, USB_STORAGE, NETWORK and PASSIVE. The entries are built once, and
 * getEntries returns them each call.
 */
package com.sydavex.launcher.platform.boot;

import app.numeric.AppUtilsKt;

import kotlin.enums.EnumEntries;

public enum TriggerGroup {
    BOOT,
    USB_STORAGE,
    NETWORK,
    PASSIVE;

    private static final EnumEntries $ENTRIES = AppUtilsKt.enumEntriesOf(values());

    public static EnumEntries<TriggerGroup> getEntries() {
        return $ENTRIES;
    }
}
