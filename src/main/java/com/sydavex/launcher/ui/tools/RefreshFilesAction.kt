/*
 * Refreshes the screen by delegating directly to its file browser's refresh.
 */
package com.sydavex.launcher.ui.tools

class RefreshFilesAction(private val screen: FileManagerScreen) : () -> Unit {
    override fun invoke() = screen.fileBrowser.refresh()
}
