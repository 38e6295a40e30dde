/*
 * Three identity source constants. Their entries are wrapped once from values() at class load, so
 * getEntries returns that same object on every call.
 */
package com.sydavex.launcher.core.identity;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum DeviceIdentitySource {
    OEM_PERSISTENT,
    ANDROID_ID,
    INSTALLATION_ID;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(DeviceIdentitySource.values());

    public static EnumEntries<DeviceIdentitySource> getEntries() {
        return $ENTRIES;
    }
}
