/*
 * Turns a theme image reference into a local file. Only accepted names are copied, once, from the
 * app's theme assets into filesDir/bundled-theme, and later calls reuse that copy.
 */
package app.remoteimage

import android.content.Context
import java.io.File

internal object BundledThemes {
    fun extractBundledTheme(
        context: Context,
        source: String,
    ): File? {
        // The query and fragment are dropped first, so "x/assets/ktv_bg_1.webp?v=2" gives the name
        // ktv_bg_1.webp.
        val reference = source.trim().substringBefore('?').substringBefore('#')
        val name = reference.substringAfterLast('/', reference)
        // Only ktv_bg_*.webp names, given bare or as an /assets/ path, are bundled themes.
        if (reference.isBlank() || name.isBlank()) return null
        if (!name.startsWith("ktv_bg_") || !name.endsWith(".webp")) return null
        if (reference != name && !reference.endsWith("/assets/$name")) return null

        val output = File(context.applicationContext.filesDir, "bundled-theme/$name")
        // An existing non-empty copy is returned without opening the asset again.
        if (output.isFile && output.length() > 0L) return output

        // Any failure while creating the folder, opening the asset or copying returns null instead
        // of throwing.
        return runCatching {
            output.parentFile?.mkdirs()
            val partial = File(output.parentFile, "$name.part")
            context.applicationContext.assets.open("theme/$name").use { input ->
                partial.outputStream().use { target -> input.copyTo(target) }
            }
            if (!partial.renameTo(output)) partial.delete()
            output.takeIf { it.isFile && it.length() > 0L }
        }.getOrNull()
    }
}
