/*
 * Checks UpdateInfoParser.parseUpdateInfo for a null answer, an explicit no-update answer and an
 * answer holding only a version and a module URL.
 */
package app.network

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UpdateInfoParserTest {
    @Test
    fun noUpdateGivesNothingAndMissingFieldsTakeLoadWithConfirmation() {
        assertNull(UpdateInfoParser.parseUpdateInfo(null))
        // hasUpdate false gives null even when a version is present.
        assertNull(UpdateInfoParser.parseUpdateInfo(JSONObject("""{"hasUpdate":false,"versionCode":9}""")))
        // Without hasUpdate the answer counts as an update, and the relative moduleUrl is kept as
        // given.
        val info = UpdateInfoParser.parseUpdateInfo(JSONObject("""{"versionCode":9,"moduleUrl":"/files/m.jar"}"""))!!
        assertEquals(9L, info.versionCode)
        assertEquals("/files/m.jar", info.moduleUrl)
        // A missing action defaults to load, and a missing requireUserConfirm defaults to true.
        assertEquals("load", info.action)
        assertTrue(info.requireUserConfirm)
    }
}
