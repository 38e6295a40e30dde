/*
 * Three click outcomes: LAUNCH, INSTALL and WAIT_DOWNLOAD. The entries are wrapped once from
 * values(), and getEntries hands back that single cached object.
 */
package com.sydavex.launcher.platform;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum CastLaunchTarget$ClickAction {
    LAUNCH,
    INSTALL,
    WAIT_DOWNLOAD;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(CastLaunchTarget$ClickAction.values());

    public static EnumEntries<CastLaunchTarget$ClickAction> getEntries() {
        return $ENTRIES;
    }
}
