/*
 * Lists the three user wallpaper kinds, None, Image and Video, and getEntries returns all of them
 * in declaration order from a list built once when the class loads.
 */
package com.sydavex.launcher.platform.desktop;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum AllAppsBackgroundPolicy$UserWallpaper {
    None,
    Image,
    Video;

    private static final EnumEntries<AllAppsBackgroundPolicy$UserWallpaper> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<AllAppsBackgroundPolicy$UserWallpaper> getEntries() {
        return $ENTRIES;
    }
}
