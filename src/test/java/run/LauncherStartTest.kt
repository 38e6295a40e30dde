/*
 * Boots the launcher through LauncherHost, plays a two-second wait, then checks for an HH:MM text
 * and a focused view.
 */
package run

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class LauncherStartTest {
    @get:Rule val host = LauncherHost()

    @Test
    fun startShowsTheHomeWithItsClockAndFocusOnASlot() {
        host.boot()
        host.play("wait:2000")
        // matches needs the whole text, so "09:41" passes while "9:41" or "09:41 AM" fails; on
        // failure the message lists every text.
        assertTrue(host.texts().toString(), host.texts().any { Regex("\\d{2}:\\d{2}").matches(it) })
        assertNotNull(host.focused())
    }
}
