/*
 * Four confidence levels, HIGH through NONE, in declaration order. The entries are built once, and
 * getEntries returns that cached object.
 */
package com.sydavex.launcher.platform.boot;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum Confidence {
    HIGH,
    MEDIUM,
    LOW,
    NONE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<Confidence> getEntries() {
        return $ENTRIES;
    }
}
