/*
 * Holds the two network states, ONLINE and OFFLINE, and getEntries returns both in declaration
 * order.
 */
package com.sydavex.launcher.platform.network;

import kotlin.enums.EnumEntriesKt;

public enum NetworkConnectivityState {
    ONLINE,
    OFFLINE;

    private static final kotlin.enums.EnumEntries<NetworkConnectivityState> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<NetworkConnectivityState> getEntries() {
        return $ENTRIES;
    }
}
