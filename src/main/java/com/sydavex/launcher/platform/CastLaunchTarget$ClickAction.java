/*
 * Three click outcomes: LAUNCH, INSTALL and WAIT_DOWNLOAD. The entries are wrapped once from
 * values(), and getEntries hands back that single cached object.
 */
package com.sydavex.launcher.platform;

import app.numeric.AppUtilsKt;

import kotlin.enums.EnumEntries;

public enum CastLaunchTarget$ClickAction {
    LAUNCH,
    INSTALL,
    WAIT_DOWNLOAD;

    private static final EnumEntries $ENTRIES = AppUtilsKt.enumEntriesOf(CastLaunchTarget$ClickAction.values());

    public static EnumEntries<CastLaunchTarget$ClickAction> getEntries() {
        return $ENTRIES;
    }
}
