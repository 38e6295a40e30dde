/*
 * Six outcomes: one bring-to-front result and five skip results, each constant naming its reason
 * for skipping. The entries are built once from values(), and getEntries returns them unchanged.
 */
package com.sydavex.launcher.platform.boot;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum BootWindowWakeDecision {
    BROUGHT_TO_FRONT,
    SKIP_ALREADY_OPENED,
    SKIP_ALREADY_ON_TOP,
    SKIP_BOOT_APP_ON_TOP,
    SKIP_WINDOW_EXPIRED,
    SKIP_AFTER_BOOT_COMPLETED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(BootWindowWakeDecision.values());

    public static EnumEntries<BootWindowWakeDecision> getEntries() {
        return $ENTRIES;
    }
}
