/*
 * The launcher's hot-module folder (files/hot-modules, which the pre-reboot cleaner leaves alone)
 * and the worker that tends it. StartupUseCase's deferred maintenance runs prune() there: the
 * folder is made if missing and leftover partial downloads (.tmp) are removed.
 */
package modules

import android.content.Context
import app.cloudpush.NamedThreadFactory
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HotModules(context: Context) {
    val dir = File(context.filesDir, "hot-modules")
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(18))

    fun prune() {
        if (!dir.isDirectory && !dir.mkdirs()) return
        dir.listFiles()?.filter { it.isFile && it.name.endsWith(".tmp") }?.forEach { it.delete() }
    }
}
