/*
 * Runs a check once a minute that refreshes the settings screen when the automatic theme would
 * change, and posts itself back onto that screen.
 */
package com.sydavex.launcher.ui.settings;

import app.settings.ThemeColors;

import platform.time.SystemTimeSyncManager;

public final class PeriodicTimeCheck implements Runnable {
    public final LauncherSettingsScreen screen;

    public PeriodicTimeCheck(LauncherSettingsScreen launcherSettingsScreen) {
        this.screen = launcherSettingsScreen;
    }

    @Override
    public final void run() {
        long correctedTimeMillis = SystemTimeSyncManager.INSTANCE.getCorrectedTimeMillis();
        LauncherSettingsScreen launcherSettingsScreen = this.screen;
        // A refresh happens only in "auto" mode, and only when the theme already applied differs
        // from the one resolved for the corrected time.
        if (launcherSettingsScreen.getPreferences().getSettingsThemeMode().equals("auto") && ThemeColors.isNightMode != launcherSettingsScreen.getPreferences().isNightMode(correctedTimeMillis)) {
            LauncherSettingsScreen.refreshScreen(launcherSettingsScreen);
        }
        // Run again at the start of the next minute.
        launcherSettingsScreen.postDelayed(this, 60000 - Math.floorMod(correctedTimeMillis, 60000L));
    }
}
