/*
 * Holds a named app group and the package names it lists.
 */
package com.sydavex.launcher.domain

data class AppGroup(
    public val id: String,
    public val name: String,
    public val packageNames: List<String> = emptyList()
)
