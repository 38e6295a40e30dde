/*
 * Defines the file manager's two main tabs, local files and remote push, each with its display
 * title, returned in declaration order by getEntries.
 */
package com.sydavex.launcher.ui.tools.filemanager.model;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum MainTab {
    LOCAL("本地文件"),
    PUSH("远程推送");

    private static final EnumEntries<MainTab> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String title;

    private MainTab(String title) {
        this.title = title;
    }

    public static EnumEntries<MainTab> getEntries() {
        return $ENTRIES;
    }

    public final String getTitle() {
        return this.title;
    }
}
