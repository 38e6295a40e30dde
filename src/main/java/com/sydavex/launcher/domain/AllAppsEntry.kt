/*
 * Represents an all-apps list entry as either one app or a named group with its apps, exposing a
 * common id and display name.
 */
package com.sydavex.launcher.domain

sealed class AllAppsEntry {
    abstract val id: String
    abstract val displayName: String

    data class App(public val app: com.sydavex.launcher.domain.AppItem) : com.sydavex.launcher.domain.AllAppsEntry() {
        override val id: String get() = app.id
        override val displayName: String get() = app.title
    }

    data class Group(
        public val group: com.sydavex.launcher.domain.AppGroup,
        public val apps: List<com.sydavex.launcher.domain.AppItem>
    ) : com.sydavex.launcher.domain.AllAppsEntry() {
        /**
         * The prefix keeps group ids apart from app ids with equal text.
         */
        override val id: String get() = "group_${group.id}"
        override val displayName: String get() = group.name
    }
}
