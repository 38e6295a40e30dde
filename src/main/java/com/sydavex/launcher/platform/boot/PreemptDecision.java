/*
 * Three preempt outcomes: PREEMPT, KEEP_CURRENT and UNKNOWN. The entries are built once, and
 * getEntries returns that cached object.
 */
package com.sydavex.launcher.platform.boot;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum PreemptDecision {
    PREEMPT,
    KEEP_CURRENT,
    UNKNOWN;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<PreemptDecision> getEntries() {
        return $ENTRIES;
    }
}
