/*
 * Forwards each selected file, with its screen, to FileManagerScreen.onFileSelected.
 */
package com.sydavex.launcher.ui.tools

import java.io.File

class FileSelectHandler(private val screen: FileManagerScreen) : (File) -> Unit {
    override fun invoke(f: File) = FileManagerScreen.onFileSelected(screen, f)
}
