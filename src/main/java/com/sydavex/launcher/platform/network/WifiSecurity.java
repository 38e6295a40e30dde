/*
 * Lists the Wi-Fi security types from OPEN to ENTERPRISE, and getEntries returns them in
 * declaration order.
 */
package com.sydavex.launcher.platform.network;

import app.numeric.AppUtilsKt;

public enum WifiSecurity {
    OPEN,
    WEP,
    WPA2,
    WPA3,
    ENTERPRISE;

    private static final kotlin.enums.EnumEntries<WifiSecurity> $ENTRIES = AppUtilsKt.enumEntriesOf(values());

    public static kotlin.enums.EnumEntries<WifiSecurity> getEntries() {
        return $ENTRIES;
    }
}
