/*
 * Five error-handling actions, from NONE to USE_CACHE. The entries are built once from values(),
 * and getEntries returns that cached object each time.
 */
package com.sydavex.launcher.core.network;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum ApiErrorAction {
    NONE,
    RETRY,
    REREGISTER_DEVICE,
    CONTACT_ADMIN,
    USE_CACHE;
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(ApiErrorAction.values());
    public static EnumEntries<ApiErrorAction> getEntries() {
        return $ENTRIES;
    }
}
