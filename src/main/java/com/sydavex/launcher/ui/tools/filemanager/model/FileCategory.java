/*
 * Defines the file manager's category filters. Each category carries a tab title, the text shown
 * when it has no files, and an icon resource for that empty state. ALL comes first in getEntries.
 */
package com.sydavex.launcher.ui.tools.filemanager.model;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum FileCategory {
    ALL("全部", "暂无文件", 2131230922),
    APK("安装包", "暂无安装包", 2131230920),
    VIDEO("视频", "暂无视频", 2131230925),
    PICTURE("图片", "暂无图片", 2131230924),
    AUDIO("音乐", "暂无音乐", 2131230923),
    DOC("文档", "暂无文档", 2131230921);

    private static final EnumEntries<FileCategory> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int emptyIconRes;
    private final String emptyTitle;
    private final String title;

    private FileCategory(String title, String emptyTitle, int emptyIconRes) {
        this.title = title;
        this.emptyTitle = emptyTitle;
        this.emptyIconRes = emptyIconRes;
    }

    public static EnumEntries<FileCategory> getEntries() {
        return $ENTRIES;
    }

    public final int getEmptyIconRes() {
        return this.emptyIconRes;
    }

    public final String getEmptyTitle() {
        return this.emptyTitle;
    }

    /**
     * getLabel and getTitle both return the same title field.
     */
    public final String getLabel() {
        return this.title;
    }

    public final String getTitle() {
        return this.title;
    }
}
