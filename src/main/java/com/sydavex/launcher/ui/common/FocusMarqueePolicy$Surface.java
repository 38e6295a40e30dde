package com.sydavex.launcher.ui.common;

import app.numeric.AppUtilsKt;

import kotlin.enums.EnumEntries;

public enum FocusMarqueePolicy$Surface {
    GRID,
    DIALOG;

    private static final EnumEntries<FocusMarqueePolicy$Surface> $ENTRIES = AppUtilsKt.enumEntriesOf(values());

    public static EnumEntries<FocusMarqueePolicy$Surface> getEntries() {
        return $ENTRIES;
    }
}
