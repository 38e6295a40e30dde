/*
 * Lists the Wi-Fi security types from OPEN to ENTERPRISE, and getEntries returns them in
 * declaration order.
 */
package com.sydavex.launcher.platform.network;

import kotlin.enums.EnumEntriesKt;

public enum WifiSecurity {
    OPEN,
    WEP,
    WPA2,
    WPA3,
    ENTERPRISE;

    private static final kotlin.enums.EnumEntries<WifiSecurity> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<WifiSecurity> getEntries() {
        return $ENTRIES;
    }
}
