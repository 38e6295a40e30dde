/*
 * Names the fourteen destinations the settings screen can open, from the system and network pages
 * to the theme center and device info. getEntries returns them in declaration order.
 */
package com.sydavex.launcher.ui.settings;

public enum SettingsDestination {
    SYSTEM,
    NETWORK,
    NETWORK_TEST,
    SMART_CLEAN,
    ABOUT,
    BOOT_STARTUP,
    APP_DIRECT,
    SCREENSAVER,
    THEME,
    DESKTOP_TOOLS,
    NETWORK_SPEED,
    REFRESH,
    DEVICE_INFO,
    THEME_CENTER;

    private static final kotlin.enums.EnumEntries<SettingsDestination> $ENTRIES = app.numeric.AppUtilsKt.enumEntriesOf(values());

    public static kotlin.enums.EnumEntries<SettingsDestination> getEntries() {
        return $ENTRIES;
    }
}
