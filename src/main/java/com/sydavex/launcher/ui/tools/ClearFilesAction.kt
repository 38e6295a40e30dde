/*
 * Reloads the file manager screen by calling reload with null.
 */
package com.sydavex.launcher.ui.tools

class ClearFilesAction(private val screen: FileManagerScreen) : () -> Unit {
    override fun invoke() { screen.reload(null) }
}
