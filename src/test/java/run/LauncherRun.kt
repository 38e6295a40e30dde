/*
 * The program's start in its host, not a test: Robolectric stands in for the TV box. It boots
 * LauncherApplication and the home activity through the manifest with native graphics (LauncherHost),
 * with the device state of the file that run.device names and the backend that launcher.backend
 * names, then plays the key script in run.keys. After each step it prints the visible texts, the
 * focused view, the toasts shown and the activities started (action, component or package, data,
 * type) in the step, and writes a PNG of the screen under target/run/. Started by ./run (see
 * README); the name keeps it out of the test run.
 */
package run

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class LauncherRun {
    private val out = File(System.getProperty("run.out", "target/run")).apply { mkdirs() }
    private val host = LauncherHost(System.getProperty("run.device")?.takeIf { it.isNotBlank() }?.let(::File), null)
    private var toastsShown = 0

    @Test
    fun run() {
        try {
            host.boot()
            show(0, "start")
            val steps = System.getProperty("run.keys", "").split(Regex("[\\s,]+")).filter { it.isNotBlank() }
            steps.forEachIndexed { index, step ->
                host.step(step)
                show(index + 1, step)
            }
        } finally {
            host.after()
        }
    }

    /** Prints the visible texts, the focused view, the step's toasts and started activities, and writes the top window as a PNG. */
    private fun show(index: Int, step: String) {
        val roots = host.windowRoots()
        println("== step $index: $step")
        println("texts: " + host.texts().joinToString(" | "))
        println("focus: " + (host.focused()?.let(host::describe) ?: "none"))
        val toasts = shadowOf(host.app).shownToasts
        toasts.drop(toastsShown).forEach { toast -> // a text toast keeps its text in the shadow; a custom one in its view
            println("toast: " + (ReflectionHelpers.getField<String?>(shadowOf(toast), "text")
                ?: toast.view?.let { host.views(it).filterIsInstance<TextView>().joinToString(" ") { t -> t.text } }))
        }
        toastsShown = toasts.size
        generateSequence { shadowOf(host.app).nextStartedActivity }.forEach {
            println("started: " + listOfNotNull(it.action, it.component?.flattenToShortString() ?: it.`package`, it.dataString, it.type).joinToString(" "))
        }
        if (System.getProperty("run.tree") != null) roots.forEach { dump(it, "") }
        val bitmap = host.drawFrame() ?: return
        File(out, "step-%02d.png".format(index)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun dump(view: View, indent: String) {
        println(indent + view.javaClass.simpleName + " " + view.visibility + " " + view.width + "x" + view.height + " a=" + view.alpha)
        if (view is ViewGroup && indent.length < 24) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }
}
