/*
 * Checks that PreRebootCleaner.cleanCacheRoots sweeps the app's cache and files directories in one
 * pass and returns how many files it deleted. The helper builds each file with a chosen age, and
 * the two lists mark the boundaries. Install leftovers (.APK in any case, .tmp inside a subfolder,
 * .ap_) go at any age, and logs go once 48 hours old. Files under wallpaper or hot-modules, and
 * any more than four folders deep, are kept.
 */
package app.cleanup

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PreRebootCleanerTest {
    /**
     * One hour in milliseconds, 3,600,000, so an age of 48 back-dates a file by 172,800,000 ms.
     */
    private val hour = 60 * 60 * 1000L

    /**
     * Creates a one-byte file and back-dates its modified time by ageHours. The parent folders are
     * created first because most paths are nested.
     */
    private fun file(root: File, path: String, ageHours: Long = 0): File =
        File(root, path).apply {
            parentFile!!.mkdirs()
            writeText("x")
            setLastModified(System.currentTimeMillis() - ageHours * hour)
        }

    @Test
    fun installLeftoversGoAtOnceLogsAfterTwoDaysAndProtectedOrDeepFoldersStay() {
        val context = RuntimeEnvironment.getApplication()
        val cache = context.cacheDir
        val files = context.filesDir
        val gone = listOf(
            file(cache, "Update.APK"),
            file(cache, "a/download_1.tmp"),
            file(files, "b/c.ap_"),
            file(files, "logs/run.log", ageHours = 48),
            file(cache, "1/2/3/4/deep.apk"),
        )
        // Each kept file sits just across a rule from a removed one: cache.tmp at the cache root
        // against a/download_1.tmp, the 47-hour log against the 48-hour one, and five folders deep
        // against four.
        val kept = listOf(
            file(cache, "cache.tmp"),
            file(files, "logs/recent.log", ageHours = 47),
            file(files, "notes.txt", ageHours = 100),
            file(files, "wallpaper/w.apk"),
            file(cache, "hot-modules/m.apk"),
            file(cache, "1/2/3/4/5/deeper.apk"),
        )
        // The count must equal the removed list exactly, so any extra deletion among the kept
        // files also fails here.
        assertEquals(gone.size, PreRebootCleaner(context).cleanCacheRoots())
        assertEquals(emptyList<File>(), gone.filter { it.exists() })
        assertEquals(kept, kept.filter { it.exists() })
    }
}
