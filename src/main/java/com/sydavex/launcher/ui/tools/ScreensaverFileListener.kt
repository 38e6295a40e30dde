/*
 * Acts only on saved files tagged "screensaver" or "file" whose names FileUtils.isMediaFile
 * accepts. It posts a task with that file to the screen; all other events are ignored.
 */
package com.sydavex.launcher.ui.tools

import app.cloudpush.FileUtils
import app.home.recommend.TaskRunnable2
import app.jank.PushServer
import java.io.File

class ScreensaverFileListener(private val screen: ScreensaverScreen) : PushServer.PushListener {
    override fun onProgress(f: Int) = Unit; override fun onMessage(m: String) = Unit
    override fun onFileSaved(f: File, t: String) { if (t == "screensaver" || t == "file") if (FileUtils.isMediaFile(f.name)) screen.post(TaskRunnable2(screen, 5, f)) }
    override fun onDone() = Unit
}
