/*
 * Eleven launcher screen constants, from HOME to SCREENSAVER, in declaration order. Their entries
 * are built once from values(), and getEntries always returns that same cached object.
 */
package com.sydavex.launcher.domain;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum LauncherScreen {
    HOME,
    ALL_APPS,
    APP_PICKER,
    FILE_MANAGER,
    WALLPAPER,
    THEME,
    SETTINGS,
    PIN_LOCK,
    WEATHER,
    ABOUT,
    SCREENSAVER;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(LauncherScreen.values());

    public static EnumEntries<LauncherScreen> getEntries() {
        return $ENTRIES;
    }
}
