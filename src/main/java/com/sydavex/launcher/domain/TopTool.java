/*
 * Ten top tool constants, from BOOST to CUSTOM_APP. Their entries are built once from values(),
 * and getEntries returns the same cached object each call.
 */
package com.sydavex.launcher.domain;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum TopTool {
    BOOST,
    FILE_MANAGER,
    CAST,
    WALLPAPER,
    THEME,
    NETWORK,
    SETTINGS,
    PIN_LOCK,
    WEATHER,
    CUSTOM_APP;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(TopTool.values());

    public static EnumEntries<TopTool> getEntries() {
        return $ENTRIES;
    }
}
