/*
 * What a click on a configured app (top-bar tool or slot) does. Action has the same three outcomes
 * as the cast target: LAUNCH, INSTALL and WAIT_DOWNLOAD. The entries are built once at class load
 * and returned by getEntries.
 */
package com.sydavex.launcher.platform;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public final class ConfiguredAppClick {
    private ConfiguredAppClick() {
    }

    public enum Action {
        LAUNCH,
        INSTALL,
        WAIT_DOWNLOAD;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(Action.values());

        public static EnumEntries<Action> getEntries() {
            return $ENTRIES;
        }
    }
}
