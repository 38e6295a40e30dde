/*
 * Checks that KeyListParser.parseKeys turns a JSON array into key entries. The parser is built on
 * the Robolectric application, a new OkHttpClient and a loopback base URL.
 */
package app.network

import okhttp3.OkHttpClient
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KeyListParserTest {
    private val parser = KeyListParser(RuntimeEnvironment.getApplication(), OkHttpClient(), "http://127.0.0.1")

    @Test
    fun entriesAreTrimmedDefaultedAndFallBackToTheirPosition() {
        val keys = parser.parseKeys(JSONArray("""[
            {"id":"red","keyName":" 红键 ","downloadUrl":" http://a/x.apk ","apkUrl":"http://a/y.apk"},
            "not an entry",
            {"apkUrl":"http://a/y.apk","keyCode":183}
        ]"""))
        // The plain string is dropped. The entry without an id falls back to one built from its
        // position, here k_2.
        assertEquals(listOf("red", "k_2"), keys.map { it.id })
        assertEquals("红键", keys[0].keyName)
        // downloadUrl is trimmed and wins over apkUrl; without it, apkUrl fills the field.
        assertEquals(listOf("http://a/x.apk", "http://a/y.apk"), keys.map { it.downloadUrl })
        assertEquals(183, keys[1].keyCode)
        // Neither entry sets a status, so both default to 1.
        assertEquals(listOf(1, 1), keys.map { it.status })
        // A null array gives an empty list.
        assertEquals(emptyList<Any>(), parser.parseKeys(null))
    }
}
